/*
 * Shows a playlist of audio tracks with playback controls. It binds to AudioService for playback
 * and to AudioCacheService for downloads, and uses the playlist manager service to load, expand
 * and save the list. A playlist arrives asynchronously: loadPlaylist or expandPlaylist starts the
 * manager, which hands the result over through its setCurrentPlaylist and getCurrentPlaylist
 * methods and announces it by local broadcast. PlaylistManagerReceiver then installs that playlist
 * in the activity, the service and the list. Playback state flows the other way, from AudioService
 * broadcasts and the binding into the seek bar, title, buttons and rows, but only while the
 * service is on the displayed playlist. Shuffle and repeat modes are kept in named preferences and
 * override the modes stored with a loaded playlist.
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
 * Audio playlist activity with playback controls.
 */
public class Audioplayer_1590606531_40dd7994c7 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Used to decide whether the parent activity can be reached.
    private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Name of the saved playlist file. It goes to the playlist manager for every load, save and
     * expand, and to createLoadIntent on the download-and-play path, so all of these read and
     * write the same file.
     */
    private static final String fileName = "Audioplayer_1590606531_40dd7994c7_playlist.json";
    /**
     * This playlist's own cache record file. The cache connection merges it into the service's
     * records with loadAndMerge, after first setting the service's current file name.
     */
    private static final String cacheFileName = "Audioplayer_1590606531_40dd7994c7_cache.dat";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate wait dialog. Showing it is what starts a lookup, because
     * onPrepareDialog for this id reads pendingItem and launches the matching info task.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * These are also the permission request codes, so onRequestPermissionsResult maps each one
     * back to a sound type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The mapping is 1 ringtone, 2 notification sound and 3 alarm sound, used both when permission
     * is already held and in the permission callback.
     */
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    /**
     * Request code for returning from the write-settings screen, kept apart from the permission
     * codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context-menu group IDs.
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * Context-menu group ids; the item id of each entry holds the track index.
     */
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the track-info, sound and share entries. The ids from here
     * down are acted on in onContextItemSelected whenever a selected menu item carries one of them
     * as its group id.
     */
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_CACHED = 19;

    /**
     * Inflated once in onCreateDialog and kept for the activity's life. onPrepareDialog fills its
     * text views and onSaveInstanceState reads its scroll view. It stays null until the track-info
     * dialog is first created.
     */
    private View trackInfoView; // For track info dialog

    // State used by track-info dialog.
    int trackInfoScrollY;
    /**
     * Holds the dialog's title text, not a URL. showTrackInfo builds it from the item title and,
     * when a song title is reported, appends that after a blank line. It is saved as
     * TrackInfoTitle.
     */
    String streamUrl;
    String album;
    String artist;
    /**
     * Shown in the dialog's year section and saved under TrackInfoYear. showTrackInfo always
     * empties it, so that section is hidden after a fresh lookup.
     */
    String genre;
    /**
     * Holds the multi-line status text (online state, listener counts, bitrate) shown in the
     * dialog section after the year section. It is empty when no stream info was found.
     */
    String programName;
    /**
     * Holds the item's description, shown in the dialog's last section. That section is the one
     * whose scroll position is restored.
     */
    String imageUrl;
    /**
     * True while the filled track-info dialog should be visible. It is saved as ShowingTrackInfo,
     * restored in onCreate and cleared by the dialog's OK button or cancel listener.
     */
    boolean trackReady;
    /**
     * A non-null value means a track-info lookup is waiting; it is saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, whichever of the stream, asset or file tasks was started. It is
     * cancelled when the wait dialog is cancelled or the activity is destroyed, and cleared when a
     * result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URL by isNewHtml, and a match skips the network lookup. It is
     * saved under LastBad7Html and restored in onCreate. Being volatile, a write on any thread is
     * visible to the main thread.
     */
    volatile String downloadPath;

    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask pendingCacheTask;

    /**
     * Vertical layout manager for the list. It is used both to scroll to the restored row and to
     * read the first fully visible row when saving.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh action item, whose expanded action view serves as the progress display. It is
     * null before the menu is created and whenever the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as StartProgressWhenActionReady, so a progress request survives recreation and is
     * replayed once the new menu exists.
     */
    private boolean progressPending;
    /**
     * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only when this is
     * set. It is saved across recreation so a recreated activity keeps the item without
     * recomputing.
     */
    private boolean needRefreshAction;
    /**
     * In-process broadcast channel. All three receivers are registered and unregistered through
     * it, so only broadcasts sent through the same local manager arrive.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, between onStart
     * and onStop. That lets onStart skip a second registration and onStop skip a second
     * unregistration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop. doInBackground checks isCancelled on every row, so the scan
     * ends early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when a bind to AudioService starts, from onStart or playTrackAt. It is cleared only in
     * onStop after an unbind, so a bind that is still connecting is not started twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and onStop. It decides
     * whether onStop unbinds and whether playTrackAt binds or just refreshes the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set when the cache service connects. Most cache actions call it directly when present and
     * otherwise start the service with an intent that carries the track URL.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards the cache binding in the same way serviceBound guards the audio binding. onStart
     * binds only when it is false, and onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    /**
     * The displayed playlist. It is built directly in onCreate, taken from the manager on load or
     * expand, or swapped for the service's own instance in onServiceConnected when both hold the
     * same tracks.
     */
    private Playlist playlist;
    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. When true the
     * playlist comes through the manager and is saved on stop. Otherwise it is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that was not opened from the notification. It asks for track 0 once
     * both the playlist and the service are present, and is consumed by refreshList or
     * onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no requested track. Any value of 0 or more is played once and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Flipped on every blinker run, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Feature switches read by both menus. As initialised, share is on and the three sound-setting
     * entries are off, so onCreateItemContextMenu does not add them and onContextItemSelected
     * ignores them.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * When true the share item is pinned to the toolbar with a share icon; when false it is
     * removed from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Resource id of the app label, resolved once in onCreate. It supplies the fallback "listening
     * to" text when neither the service nor the playlist gives a track.
     */
    int appNameId = -1;

    /**
     * Last status color received in onToolbarSwatchReady, applied as the background of the
     * music-controls container.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, time texts and active shuffle or repeat indicators.
     * applyThemeColors replaces it with a theme or swatch color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors sets it
     * from the primary color and the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * View caches filled lazily by the setters below. onStop drops trackTitleView and seekBar, and
     * playTrackAt also drops trackTitleView so the next update writes the new title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;

    /**
     * The bound playback service, taken from the binder in onServiceConnected and dropped in
     * onDestroy. Nearly every control checks it for null and does nothing without it.
     */
    private AudioService audioService;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 in both fields means no sound-setting request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle: a track title, the no-track text or an error message.
     * It is saved across recreation and consulted by updatePlaybackUi and the receiver before they
     * overwrite the title.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task listeners run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static boolean enabled = true;

    /**
     * Build a string suitable for use as an analytics event name.
     * @return The event name.
     */
    private static String buildEventName () {
        // Gives "audio_event".
        String text = "Audio".toLowerCase();
        return text + "_event";
    }

    /**
     * A color of -1 means "take it from the toolbar theme". If the theme attribute is missing,
     * primaryColor keeps its current value.
     */
    private void applyThemeColors (int swatchColor) {
        int value;

        if (swatchColor == -1) {
            // resolveResourceId returns 0 when the theme has no toolbar_theme attribute. Otherwise
            // that theme's text color becomes the primary tint.
            value = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (value != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, value));
                primaryColor = swatchColor;
            }
        } else {
            // An explicit color, such as the title color from onToolbarSwatchReady, is used as
            // given.
            primaryColor = swatchColor;
        }

        // The secondary color defaults to the primary and is derived from it only when a toolbar
        // theme exists.
        secondaryColor = primaryColor;
        // The theme attribute is looked up again because the explicit-color branch above did not
        // resolve it.
        value = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (value != 0) {
            // getSecondaryColor derives the inactive tint from the toolbar theme and the primary
            // color chosen just above, so it must run after primaryColor is final.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, value), primaryColor);
        }

        // Every view is optional. A layout without one of them simply skips that tint instead of
        // failing.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the secondary color; their update methods
        // switch to primary when a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Stores the request type and track index so that the permission callbacks can finish the job.
     * The request type doubles as the permission request code, so it must stay one of the
     * REQUEST_* values 1 to 3.
     */
    private void checkStoragePermissionThenSet (int requestType, int trackIndex) {
        // Stored before anything else so the permission callback and the rationale dialog can
        // recover the track once the system dialog returns.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int result = android.support.v4.content.ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        // Both sound-setting paths reach this point only after write-settings access is confirmed;
        // storage access is the second step.
        if (result != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user denied the permission earlier without choosing not to be
            // asked again, so an explanation dialog comes before the new request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),

                    // Confirmation listener.
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog, int buttonId) {
                            switch (buttonId) {
                                // Every outcome except the positive button clears the pending
                                // request, so a later callback cannot act on a stale track index.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored pending type, so
                                    // onRequestPermissionsResult maps the answer back to the same
                                    // sound type.
                                    ActivityCompat.requestPermissions(
                                        Audioplayer_1590606531_40dd7994c7.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                    );
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    // Cancel listener.
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed. Request permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType
                );
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending request is
            // cleared. Unknown types do nothing.
            switch (requestType) {
                case REQUEST_RINGTONE_PERMISSION:
                    // Example: a ringtone request for track 4 with storage already granted calls
                    // setRingtone(4, TYPE_RINGTONE) directly, with no dialog.
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND_PERMISSION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the direct call so neither onRequestPermissionsResult nor
            // onActivityResult can act on this request again.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, and ringtone only on a phone. Notification and alarm sounds are still allowed on
     * devices without telephony. The sound is set by SetRingtoneService.
     */
    private void setRingtone (int trackIndex, int ringtoneType) {
        // Storage is checked first. The toast names the sound kind through getRingtoneTypeLabel,
        // which throws for a type outside the three RingtoneManager constants.
        if (! isExternalStorageMounted()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An index that isValidIndex rejects leaves item null and ends at the could-not-get-item
        // toast, the same as a missing item.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused before any service is started; the toast again names the sound
        // kind.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Only the ringtone is refused on a device without telephony; notification and alarm
        // sounds go on to the service.
        if (! isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work goes to SetRingtoneService, which receives the item, the playlist folder and
        // the RingtoneManager type. Its RINGTONE_SET or ERROR broadcast reaches
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so it is treated as held.
     */
    private boolean canWriteSettings () {
        boolean result;
        // Settings.System.canWrite exists only from API 23, so the version check must come before
        // the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * One click listener serves both buttons, so callers tell them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog (
        String prompt,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog dialog;
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * Throws for any type other than the three RingtoneManager types that the callers pass.
     */
    private String getRingtoneTypeLabel (int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * First step for setting a sound when canWriteSettings is false. The pending fields carry the
     * request through the system settings screen to onActivityResult, which continues with
     * checkStoragePermissionThenSet.
     */
    private void requestWriteSettingsPermission (int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Ask whether the user wants to give this permission.
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),

            // Confirmation listener.
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            // The package URI makes the settings screen open on this app's own
                            // write-settings page.
                            intent.setData(
                                Uri.parse("package:com.seltatix.indiafmradios")
                            );
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },

            // Cancel listener.
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Called from refreshList, so every newly installed or reloaded playlist scrolls back to the
     * row stored by saveListPosition.
     */
    private void restoreListPosition () {
        // The position is read from the activity's private preferences under "listIndex",
        // defaulting to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // Example: if saveListPosition stored 12, the list scrolls until row 12 is visible. With
        // nothing stored, the list stays at row 0.
        int index = prefs.getInt("listIndex", 0);

        // layoutManager is null only before onCreate creates it.
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as with an empty list, is stored as 0.
     */
    private void saveListPosition () {
        // Without a layout manager there is no row to read, so nothing is written, not even the
        // player state.
        if (layoutManager == null) {
            return;
        }

        // This reads the first row that is fully on screen, so a partly scrolled top row is
        // skipped in favour of the next one.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);

        if (playlist != null) {
            // Player state and current track are written to the same activity preferences as the
            // list position. playerState.name() requires a non-null state.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    /**
     * Uses a named file, so the shuffle and repeat modes are kept apart from the list position
     * stored with getPreferences.
     */
    private SharedPreferences getPrefs () {
        // Both mode readers and both mode setters go through this one file, so a change saved by
        // the setters is what the readers see next.
        return getSharedPreferences(
            "com.seltatix.indiafmradios.AudioActivity",
            Context.MODE_PRIVATE
        );
    }

    /**
     * A missing key gives SEQUENTIAL, so getShuffleMode falls back to the playlist or the service
     * only when the preferences are null. valueOf throws for a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode () {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        String name = prefs.getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()
        );
        return Playlist.ShuffleMode.valueOf(name);
    }

    /**
     * Order of precedence: saved preference, then displayed playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A missing key gives OFF, so the fallbacks in getRepeatMode apply only when the preferences
     * are null.
     */
    private Playlist.RepeatMode getSavedRepeatMode () {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }

        String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(name);
    }

    /**
     * Same precedence as getShuffleMode: saved preference first, then the displayed playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Request an existing saved playlist to be loaded, or an indication if there isn't one.
     * @param maxAge The maximum age, in milliseconds.
     */
    private void loadPlaylist (long maxAge) {
        // The manager answers by local broadcast. PLAYLIST_LOADED installs the saved list, and
        // PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
        Intent intent = new Intent(
            "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.action.LOAD",
            null,
            this,
            Audioplayer_1590606531_40dd7994c7_PlaylistManager.class
        );
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from onStop and after every load. The manager answers with PLAYLIST_SAVED, which the
     * receiver accepts and ignores.
     */
    private void savePlaylist () {
        Intent intent = new Intent(
            "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.action.SAVE",
            null,
            this,
            Audioplayer_1590606531_40dd7994c7_PlaylistManager.class
        );
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
        // The playlist object is parked in the manager before the service starts; the intent
        // carries only the file name.
        Audioplayer_1590606531_40dd7994c7_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A playlist built with the name, modes and id is parked in the manager, and the resource
     * array ids go in the intent. The progress shown here is hidden on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist () {
        // The intent is built with the application context, unlike loadPlaylist and savePlaylist,
        // which use the activity.
        Intent intent = new Intent(
            "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audioplayer_1590606531_40dd7994c7_PlaylistManager.class
        );

        // The expander is given only identity, load mode and the current modes. The tracks are not
        // added here; the manager receives the resource array ids in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used for the direct build in onCreate.
        expander.id = "Audioplayer_1590606531_40dd7994c7/playlist_26";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1590606531_40dd7994c7_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1590606531_40dd7994c7_track_files
        );
        intent.putExtra(
            "com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1590606531_40dd7994c7_track_titles
        );
        intent.putExtra(
            "com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1590606531_40dd7994c7_track_descriptions
        );
        intent.putExtra(
            "com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1590606531_40dd7994c7_track_types
        );
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", fileName);
        // With this flag the manager saves the expanded list to fileName itself, so the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress appears on the refresh action now, or once the options menu exists if it has
        // not been created yet.
        showRefreshAction();
    }

    /**
     * Installs the adapter on first use and later swaps the playlist into it. It then restores the
     * saved scroll position and performs any pending auto-play.
     */
    private void refreshList () {
        if (recyclerView == null) {
            return;
        }

        // The activity serves as both the row-click and the context-menu listener, and the row
        // layout is specific to this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,   // TrackClickListener interface
                    this,   // TrackMenuListener interface
                    playlist,
                    R.layout.audio_list_row_audioplayer_1590606531_40dd7994c7
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a bound service. If either is missing, the flags
        // survive and onServiceConnected performs the auto-play instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on another screen's playlist and autoPlayTrack is
                // 3. isSamePlaylist is false, so track 3 plays. If it is paused on this playlist
                // instead, nothing plays, but autoPlayTrack still resets.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback is started only when the service is stopped, or paused on another
                // playlist. Music already playing, or paused on this playlist, is never
                // interrupted.
                if (
                    audioService.isStopped() ||
                    audioService.isPaused() && ! isSamePlaylist
                ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1; // One-time-only
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (
                    audioService.isStopped() ||
                    audioService.isPaused() && ! isSamePlaylist
                ) {
                    playTrackAt(0);
                }
            } else {
                // Reached only when autoPlayPending is already false, so returning early skips
                // nothing that the line below would change.
                return;
            }

            // The pending flag is consumed even when playback was not started, so a later refresh
            // does not start a track unexpectedly.
            autoPlayPending = false;
        }
    }

    /**
     * @return true if the displayed playlist is the one that
     * the audio-service instance was given.
     */
    private boolean isPlayingThisPlaylist () {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Gives the audio service the new playlist, selecting in it the track that
     * the service is currently on when both playlists hold the same tracks.
     */
    private void updateServicePlaylist (Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. With a service that has no playlist,
        // the new one is handed over as is.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.checkState();
            // With the same instance no index needs to be found; only the player state below is
            // copied.
            if (audioServicePlaylist != newPlaylist) {
                // If the service is on a different set of tracks, the new playlist is not handed
                // over at all and the service keeps the one it has.
                if (! audioServicePlaylist.matches(newPlaylist)) {
                    return;
                }

                // The service playlist's own index is trusted only when the item at that index is
                // the item the service is actually on. Otherwise the current item is looked up in
                // the new playlist, first as the same item and then by URL.
                int index = audioServicePlaylist.getCurrentIndex();
                if (
                    index == -1 ||
                    ! AudioItem.areSame(
                        audioServicePlaylist.getItem(index),
                        audioService.getCurrentItem()
                    )
                ) {
                    // Example: the service's index is -1 while its current item is fifth in the
                    // new playlist. indexOf gives 4, or indexOfUrl finds it by URI when the item
                    // objects differ, and the new playlist's current index becomes 4.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1, or one outside the new playlist, leaves the new playlist's own
                // current index untouched.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The service's state is copied whenever it already held a playlist, so the list draws
            // the play or pause state of the right row.
            newPlaylist.playerState = audioService.getState();
        }

        // startIndex is reset to 0 on every hand-over to the service in this class.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Logs the fixed Audio/Play event with this activity's label. It runs after each user action
     * that starts playback from this screen.
     */
    private void logPlayEvent () {
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1590606531_40dd7994c7");
    }

    @Override
    public void onClick (View view) {
        Intent intent;
        if (view == null) {
            return;
        }

        // Transport buttons send action intents to the service class through startService, while
        // shuffle and repeat are handled locally and saved.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the displayed playlist to the service first, so pressing play
                    // switches the service to this screen's list even if it was on another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    // The service plays the playlist's current index, or index 0 when there is no
                    // playlist.
                    intent.putExtra(
                        "com.seltatix.indiafmradios.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    // Every play and bind intent built in this class passes a player type of 0.
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    logPlayEvent();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                break;

            case R.id.prev:
                // If the service is on this playlist, it moves tracks. Otherwise only the local
                // cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    // previous only moves the playlist's cursor; redrawing the adapter shows the
                    // new current row without contacting the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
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

                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );

                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );

                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The current index is moved before the service is told to play. If the row has no item, or
     * the service is not bound, the index has still moved but nothing plays.
     */
    private void playTrackAt (int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken through the adapter, so this needs the adapter that refreshList
        // installs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }

        // The service gets this playlist and is told not to play on start; the intent below then
        // names the track to play.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setPlayOnStart(false);

        Intent intent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass()
        );
        // Only the index is sent, so the service plays from the playlist set on it just above.
        intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes updatePlaybackUi replace the title with the new
        // track's text instead of keeping the old status.
        trackTitleView = null;

        // If not bound yet, the same play intent is used to bind; onServiceConnected then
        // refreshes the controls.
        if (! serviceBound) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running, the same way onStart
            // binds.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it.
     */
    private void updatePlaybackUi () {
        // Called from onStart, playTrackAt, the PLAYING broadcast, the playlist receiver and the
        // service connection, so it must cope with a missing service and a missing bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, so seek-bar progress and the service
                // position share one unit, which TimeFormatter renders as text.
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no title view is cached, no status is set, or
                // the status is the no-track text. An error message set by the ERROR broadcast
                // therefore stays visible.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String formatted = "0:00";
                // A position or duration of -1 means unknown and is shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    formatted = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(formatted);

                int totalLength = audioService.getDuration();
                if (totalLength != -1) {
                    formatted = TimeFormatter.format(totalLength);
                } else {
                    formatted = "0:00";
                }
                setTotalTimeText(formatted);

                // The progress updater keeps rescheduling itself only while the service is
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);

                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on every update and replaces the previous one, so only
            // one listener is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged (
                    SeekBar seekBar,
                    int progress,
                    boolean fromTouch
                ) {
                    // Only user drags seek, and only when the service is on this playlist.
                    // Otherwise just the time label follows the thumb.
                    if (fromTouch && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch (SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch (SeekBar seekBar) {
                }

            });

            // The buttons follow isPlaying, and updatePlayPauseButtons checks again that this
            // playlist is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // When the service is absent or on another playlist, the controls go to an idle state
            // and the list is redrawn to clear any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // recyclerView is set in onCreate without a null check, so it is used directly here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Used on a STOPPED broadcast. Unlike updatePlaybackUi, it leaves the bar's maximum and
     * enabled state alone and only zeroes the progress and current-time text.
     */
    private void resetSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The view is cached on first use. A layout without time_current makes this, and
     * stopBlinking's restore, a no-op.
     */
    private void setCurrentTimeText (String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView == null) {
            return;
        }

        currentTimeView.setText(timeText);
    }

    private void setTotalTimeText (String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView == null) {
            return;
        }

        totalTimeView.setText(timeText);
    }

    /**
     * Example: a Preparing broadcast passes true, and because the receiver acts only on this
     * playlist, pause shows and play hides. A Paused broadcast passes false and reverses them.
     */
    private void updatePlayPauseButtons (boolean playing) {
        // Pause is shown only while this playlist is the one playing, and exactly one of the two
        // buttons is visible.
        boolean showingPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState and the title checks
     * still see the latest text.
     */
    private void setTrackTitle (String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the blinker's repeated toggling of the current-time text. It is called when a paused
     * state is seen on this playlist.
     */
    private void startBlinking () {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking () {
        // The view is made visible again in case the last blink left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the fully mounted state counts; MEDIA_MOUNTED_READ_ONLY and every unmounted state give
     * false.
     */
    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()
        );
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as having no telephony.
     */
    private boolean isPhone () {
        // Used both to hide the ringtone entry in the context menu and to refuse the ringtone in
        // setRingtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable (String cachedFileName) {
        // The cache service turns the stored file name into a full path, and only the file system
        // decides whether it exists.
        return audioCacheService != null &&
            cachedFileName != null &&
            cachedFileName.length() > 0 &&
            new File(audioCacheService.getCachedPath(cachedFileName)).exists();
    }

    /**
     * Before the options menu exists, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu. It is also kept across recreation.
     */
    private void showRefreshAction () {
        if (refreshMenuItem != null) {
            // Expanding the item shows its action view in the toolbar, which acts as the refresh
            // progress display.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Shown once the options menu is created.
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not bring progress back.
     */
    private void hideRefreshAction () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The displayed playlist is reshuffled when shuffle turns on.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String messageText) {
        // The displayed playlist is reshuffled first, so hasSameOrder below compares the service's
        // playlist against its new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when sharesOrderWith does not report
                // it as sharing order with the displayed one. The mode is then saved for
                // getSavedShuffleMode.
                if (playlist == null || ! audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Update the UI.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode returns the new mode on the
                // very next call.
                editor.commit();
            }
        }

        // Menu selections pass null, so they change the mode without a toast.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The mode goes to the service as well as the displayed playlist, and is saved for
     * getSavedRepeatMode.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            // The service receives the repeat mode through a method, whereas shuffle is written
            // directly onto the service's playlist.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast (String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        // The toast is created with empty text and given its real text before each show; setText
        // on a shown toast replaces what is displayed.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int argb;
        // SEQUENTIAL resets the icon and uses the inactive tint, while SHUFFLE keeps the icon and
        // uses the active tint.
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                argb = secondaryColor;
                break;

            // Shuffle on keeps the current icon and tints it with the primary color; off uses the
            // secondary color.
            case SHUFFLE:
                argb = primaryColor;
                break;

            // Any other ShuffleMode constant is drawn like SEQUENTIAL.
            default:
                indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(argb, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int color;
        // Example: ONE_TRACK shows the repeat-one icon in the primary tint, ALL_TRACKS shows the
        // plain icon in the primary tint, and OFF shows the plain icon in the secondary tint.
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                color = secondaryColor;
                break;

            // Repeat-one has its own icon; OFF and ALL_TRACKS share one icon and differ only in
            // color.
            case ONE_TRACK:
                indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                );
                color = primaryColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                indicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                );
                color = primaryColor;
                break;

            default:
                indicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The menu item id carries the track index, and the group id carries the action.
        int position = item.getItemId();
        // An item id of -1 carries no track index, so that item is passed to the superclass
        // untouched.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingItem to start the lookup.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;
            }

            case GROUP_ID_RINGTONE:
                // A disabled feature ignores the selection, but the method still returns true
                // because the switch ends in a break.
                if (! ringtoneEnabled) {
                    break;
                }

                // Setting a sound needs write-settings access first and storage access second.
                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(REQUEST_RINGTONE_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                }
                break;

            case GROUP_ID_NOTIFICATION_SOUND:
                if (! notificationSoundEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                }
                break;

            case GROUP_ID_ALARM_SOUND:
                if (! alarmSoundEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    checkStoragePermissionThenSet(REQUEST_ALARM_SOUND_PERMISSION, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                }
                break;

            case GROUP_ID_SHARE: {
                if (! shareEnabled) {
                    break;
                }

                // Exactly one of the message and the share intent ends up set: a missing playlist
                // or item gives a toast, and otherwise a plain-text send intent is started.
                Intent shareIntent = null;
                int messageId = 0;
                if (playlist == null) {
                    messageId = R.string.error_no_playlist;
                } else {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem == null) {
                        messageId = R.string.error_could_not_get_selected_item;
                    } else {
                        String text = buildNowPlayingText(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }

                if (messageId != 0) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }

            case GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(position);
                if (
                    selectedItem == null ||
                    ! selectedItem.isCacheable() ||
                    selectedItem.type.isLiveStream()
                ) {
                    break;
                }

                // Download the track, then let the cache service start playback with this intent.
                int requestCode = IdGenerator.next();
                String text = selectedItem.title;
                // The play intent names AudioService by action and class, so it works whether or
                // not the service is bound.
                Intent intent = new Intent(
                    "com.seltatix.indiafmradios.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class
                );
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    intent.putExtra(
                        "com.seltatix.indiafmradios.extra.PLAYLIST_ID",
                        playlist.id
                    );
                }
                intent.putExtra(
                    "com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                    Audioplayer_1590606531_40dd7994c7_PlaylistManager.getActionPrefix()
                );

                if (text != null && ! text.isEmpty()) {
                    intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", text);
                }

                // createLoadIntent builds the manager's load request for fileName.
                Intent loadIntent = Audioplayer_1590606531_40dd7994c7_PlaylistManager.createLoadIntent(
                    this,
                    fileName
                );
                // The load intent for the saved playlist file travels inside the play intent as a
                // PendingIntent.
                intent.putExtra(
                    "com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                );

                // With flags 0, an existing PendingIntent matching this request code and intent
                // would be returned with its old extras.
                PendingIntent pendingIntent = PendingIntent.getService(
                    this,
                    requestCode,
                    intent,
                    0
                );

                if (pendingIntent == null) {
                    Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG
                    ).show();
                    break;
                }

                // A bound cache service is called directly. Otherwise it is started with an intent
                // carrying the same URL and the autoplay intent.
                if (audioCacheService != null) {
                    audioCacheService.download(
                        selectedItem.uri,
                        false,
                        true,
                        pendingIntent
                    );
                } else {
                    Intent cacheIntent = new Intent(
                        "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    cacheIntent.putExtra(
                        "com.seltatix.indiafmradios.extra.FROM_URI",
                        selectedItem.uri
                    );
                    cacheIntent.putExtra(
                        "com.seltatix.indiafmradios.extra.AUTOPLAY",
                        true
                    );
                    cacheIntent.putExtra(
                        "com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
                        pendingIntent
                    );
                    startService(cacheIntent);
                }

                logPlayEvent();
                break;
            }

            case GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (
                        selectedItem != null &&
                        selectedItem.isCacheable() &&
                        ! selectedItem.type.isLiveStream()
                    ) {
                        // The same bound-or-start split is used as for download-and-play, but with
                        // autoplay off.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                "com.seltatix.indiafmradios.extra.FROM_URI",
                                selectedItem.uri
                            );
                            cacheIntent.putExtra(
                                "com.seltatix.indiafmradios.extra.AUTOPLAY",
                                false
                            );
                            startService(cacheIntent);
                        } else {
                            // The bound service takes only the URL, so this path queues a download
                            // with no autoplay.
                            audioCacheService.requestDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            case GROUP_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Cancelling needs the bound cache service; without it the selection is
                        // ignored.
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case GROUP_ID_PLAY:
            case GROUP_ID_RESUME:
                // Play and resume share one path: the row becomes current and the service receives
                // a play intent for it.
                playTrackAt(position);
                logPlayEvent();
                break;

            case GROUP_ID_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the track the service is on in this playlist; for
                    // any other row they do nothing.
                    boolean matchFound = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (matchFound) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            }

            case GROUP_ID_STOP: {
                if (audioService != null && playlist != null) {
                    boolean matchFound = playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                    if (matchFound) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            }

            case GROUP_ID_RESTART: {
                // Rewind the track and clear its saved position.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the service seeks to 0 and the saved progress is
                    // cleared. For another track, only the saved progress is cleared, and nothing
                    // changes without a cache service.
                    if (
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)
                    ) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // Progress is reset under the track's URI, the same key the cache
                            // records use.
                            audioCacheService.setItemProgress(
                                playlist.getUri(position),
                                0
                            );
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                            playlist.getUri(position),
                            0
                        );
                        changed = true;
                    }

                    // The list is redrawn only when a progress value was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_ID_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                "com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                "com.seltatix.indiafmradios.extra.FROM_URI",
                                selectedItem.uri
                            );
                            startService(cacheIntent);
                        } else {
                            // With a bound service the delete is a direct call; otherwise a DELETE
                            // intent starts the service with the track URL.
                            audioCacheService.deleteCached(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including those that did nothing because of a null
        // check or a disabled feature.
        return true;
    }

    /**
     * Runs when a lookup finishes. The pending task and item are cleared so onSaveInstanceState
     * does not save a finished lookup.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }
        // The dialog work is posted to the handler so it runs on the main thread whichever thread
        // the listener fires on.
        handler.post(new Runnable() {
            @Override
            public final void run () {
                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                String description = "";
                // TrackInfo.empty() is compared by reference as the "no info" marker; null info is
                // treated the same way.
                if (info != null && info != TrackInfo.empty()) {
                    // The platform line separator joins every line of the title and status texts.
                    String br = System.getProperty("line.separator");

                    String text = info.getSongTitle();
                    // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                    // line, then "Tune". An empty song title leaves just "Radio".
                    if (text.length() > 0) {
                        // A non-empty info title is shown under the item title, separated by a
                        // blank line.
                        streamUrl = item.title + br + br + info.getSongTitle();
                    } else {
                        streamUrl = item.title;
                    }

                    int statusId = R.string.metadata_status_online;
                    // Only online == 0 counts as offline; any other value shows as online.
                    if (info.status == 0) {
                        statusId = R.string.metadata_status_offline;
                    }

                    // The status text holds one line each for the online state, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    description = getString(statusId) + br +

                        getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners
                        ) + br +

                        getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners
                        ) + br +

                        getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners
                        ) + br +

                        getString(
                            R.string.metadata_bitrate,
                            info.bitrate
                        );
                } else {
                    streamUrl = item.title;
                }

                programName = description;
                // Artist, album and year are cleared so their rows are hidden, and the scroll
                // starts at the top.
                artist = "";
                album = "";
                genre = "";
                // The item's description becomes the dialog's last section, so it is shown even
                // when no stream info was found.
                imageUrl = item.description;
                trackInfoScrollY = 0;

                trackReady = true;
                // showDialog creates the dialog on first use and calls onPrepareDialog every time,
                // which copies these fields into its views.
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int index) {
        // The index is the item index in the playlist.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            // Returns without adding entries for a missing playlist or an index outside it.
            return;
        }

        // All entries share the same order value, so they appear in the order they are added.
        int order = ContextMenu.NONE;
        AudioItem item = playlist.getItem(index);
        // The item id of each entry is the track index that onContextItemSelected reads back; a
        // missing item gets a generic header and no track-info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                GROUP_ID_TRACK_INFO,
                index,
                order,
                R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on phones, matching the check in setRingtone.
        if (ringtoneEnabled && isPhone()) {
            menu.add(GROUP_ID_RINGTONE, index, order, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(
                GROUP_ID_NOTIFICATION_SOUND,
                index,
                order,
                R.string.audio_context_menu_notification_sound
            );
        }

        if (alarmSoundEnabled) {
            menu.add(GROUP_ID_ALARM_SOUND, index, order, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(GROUP_ID_SHARE, index, order, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the 'Listening to' text for a track: its title with artist, album
     * and year, followed by the URL for remote tracks.
     */
    private String buildNowPlayingText (AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Example: title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)". Only album "B" gives "Song (B)". With none of the three, the title stays
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    final String prefix = " (";
                    final String suffix = ")";
                    final String separator = ", ";

                    trackTitle += prefix;
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += separator + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += separator + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += separator + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += suffix;
                }

                // Remote items have their URI appended after a space; local items use the
                // decorated title alone.
                if (item.isRemote()) {
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the URI alone is used, and with neither, the format string
                // receives an empty string.
                nowPlayingText = item.uri;
            }
        }

        // Every result goes through the listening_to format string, including the empty case.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public final void onItemClick (int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        // A row tap plays at once, whatever playlist the service was on before.
        playTrackAt(index);

        logPlayEvent();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        // The settings screen's result code is ignored and the permission is checked again
        // directly. The flow continues to the storage step only if both pending values survived.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (
                    pendingRequestType != -1 &&
                    pendingTrackIndex != -1
                ) {
                    checkStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass is called for every request code, including the settings one handled
        // above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audioplayer_1590606531_40dd7994c7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray () {
        // The parent activities are listed in a string array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);
        // The broadcast manager is taken here because onStart's registrations and onStop's
        // unregistrations depend on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590606531_40dd7994c7_activity_title);

        // Initialize the music-controls layout if the current theme uses it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID keeps the id given in the inflated layout, so later lookups find the controls by
        // their own ids.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy with the controls layout. A stub can be
            // inflated only once, which this single call in onCreate respects.
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The control buttons are looked up only after the stub is inflated, so buttons supplied
        // by the inflated layout are found.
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

        View imageView = (ImageButton) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        imageView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label id as not yet resolved.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {

            // Get info for track info dialog.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackReady is restored from the same flag, so onPrepareDialog fills the track-info
            // dialog again after recreation.
            trackReady = trackInfoPending;

            // The saved downloadPath comes back so isNewHtml keeps comparing stream URLs against
            // it.
            downloadPath = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was still running at save time. It marks the track info
            // as pending, which keeps maxAge at 0 below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            streamUrl = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            genre = savedInstanceState.getString("TrackInfoYear");
            programName = savedInstanceState.getString("TrackInfoShoutcast");

            imageUrl = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack from the intent. Recreation keeps -1, so the
            // requested track is not started a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch. A recreated activity or one opened from the
        // playback notification never starts a track by itself.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // If the playlist manager is already loading, no second load is started. A recreated
        // activity keeps the expandability it saved instead of recomputing it.
        if (Audioplayer_1590606531_40dd7994c7_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // isExpandable reads the types and files arrays to decide whether the playlist
                // must go through the manager.
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1590606531_40dd7994c7_track_types,
                    R.array.Audioplayer_1590606531_40dd7994c7_track_files
                );
                // The refresh item is wanted exactly when the playlist can be expanded.
                needRefreshAction = playlistExpandable;
            }

            // If the manager is in the middle of an expansion, the refresh progress is shown for
            // it.
            if (Audioplayer_1590606531_40dd7994c7_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audioplayer_1590606531_40dd7994c7_track_types,
                R.array.Audioplayer_1590606531_40dd7994c7_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load a saved playlist if it is no older than 24 hours.
                long maxAge = 0;
                // While the track-info dialog is shown or waiting, maxAge stays 0 instead of 24
                // hours (86400000 ms = 24 × 60 × 60 × 1000).
                if (! trackReady && ! trackInfoPending) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays, with no manager round trip and no saved file.
                Playlist.PlaylistExpander expander;
                // The tracks are read straight from the four resource arrays, and the id, load
                // mode and modes match those set in expandPlaylist.
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1590606531_40dd7994c7/playlist_26";
                expander = expander.addTracks(
                    this,
                    R.array.Audioplayer_1590606531_40dd7994c7_track_files,
                    R.array.Audioplayer_1590606531_40dd7994c7_track_titles,
                    R.array.Audioplayer_1590606531_40dd7994c7_track_descriptions,
                    R.array.Audioplayer_1590606531_40dd7994c7_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                // This runs before any service is bound, so a requested auto-play waits until
                // onServiceConnected.
                refreshList();
            }
        }

        // Use the device volume keys to adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once; a null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        // A delayed ad load from the base class fills the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // The split-out track info helpers (Audioplayer_1590606531_40dd7994c7StreamResultListener,
    // Audioplayer_1590606531_40dd7994c7TrackMetadataListener,
    // Audioplayer_1590606531_40dd7994c7ShowTrackInfoRunnable) reach the activity's private steps
    // through these.
    static void onTrackInfoResult (Audioplayer_1590606531_40dd7994c7 activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            // The lookup is ended before the error runnable runs, so a save during that time does
            // not store the finished item.
            endTrackInfoLookup(activity);
            new Audioplayer_1590606531_40dd7994c7TrackInfoErrorRunnable(activity).run();
        } else {
            activity.showTrackInfo(item, info);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup (Audioplayer_1590606531_40dd7994c7 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll (Audioplayer_1590606531_40dd7994c7 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo (Audioplayer_1590606531_40dd7994c7 activity) {
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its text and scroll views.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A null root is passed because the AlertDialog supplies the parent once the view
                // is set on it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog, int id) {
                            // Closing the dialog clears the flag so it is not reopened after
                            // recreation.
                            trackReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            trackReady = false;
                        }
                    })
                    .create();

                break;

            // Cancelling the wait dialog stops the running lookup and forgets the item, so no
            // track-info dialog follows.
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // removeDialog discards the managed instance, so the next showDialog
                            // for this id builds a new one.
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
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
    public void onDestroy () {
        // An unfinished lookup is cancelled and the service reference dropped; the binding itself
        // is released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Only the reference is dropped here; the binding was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            // The reference lets showRefreshAction and hideRefreshAction expand and collapse the
            // item later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Intent intent;

        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Unlike the context-menu stop, this sends the stop action whether or not the service
            // is on this playlist.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle items leave result false, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshList restores it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1590606531_40dd7994c7");

                result = true;
                break;

            case R.id.share:
                String text = "";
                // The service's now-playing text is used only when it is prepared. Otherwise the
                // playlist's current item is used, and finally the app name.
                if (audioService == null || ! audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (
                        trackTitle != null &&
                        trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string.no_track))
                    ) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    // Example: with a prepared service the text becomes the listening-to line for
                    // its now-playing text, and a remote item adds a space and its URI.
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += serviceItem.uri;
                    }
                }

                if (text.length() == 0) {
                    String listName = AppInfo.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, listName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            default:
                break;
        }

        if (result) {
            return result;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause () {
        super.onPause();

        // The list position and playback state are stored each time the activity leaves the
        // foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog (int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless the track-info dialog is meant to be showing and its
            // view exists.
            if (! trackReady || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // streamUrl holds the title text built by showTrackInfo. An empty value shows the
                // no-title string instead.
                String text = streamUrl;
                if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }

            // Each section hides its heading, rule and text together when its value is null or
            // empty.
            View view;
            boolean headingVisibility;

            headingVisibility = artist != null && artist.length() > 0;
            view = trackInfoView.findViewById(R.id.artist_heading);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            view = trackInfoView.findViewById(R.id.artist_line);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (textView != null) {
                if (headingVisibility) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            headingVisibility = album != null && album.length() > 0;
            view = trackInfoView.findViewById(R.id.album_heading);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            view = trackInfoView.findViewById(R.id.album_line);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (textView != null) {
                if (headingVisibility) {
                    textView.setText(album);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            // genre fills the year section, matching the TrackInfoYear key it is saved under.
            headingVisibility = genre != null && genre.length() > 0;
            view = trackInfoView.findViewById(R.id.year_heading);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            view = trackInfoView.findViewById(R.id.year_line);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (textView != null) {
                if (headingVisibility) {
                    textView.setText(genre);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            headingVisibility = programName != null &&
                programName.length() > 0;
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            view = trackInfoView.findViewById(R.id.shoutcast_line);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (textView != null) {
                if (headingVisibility) {
                    textView.setText(programName);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            headingVisibility = imageUrl != null &&
                imageUrl.length() > 0;
            view = trackInfoView.findViewById(R.id.description_heading);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            view = trackInfoView.findViewById(R.id.description_line);
            if (view != null) {
                view.setVisibility(headingVisibility ? View.VISIBLE : View.GONE);
            }

            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (textView != null) {
                if (headingVisibility) {
                    textView.setText(imageUrl);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // Restore the scroll position.
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run () {
                                // trackInfoScrollY is 0 after a fresh lookup and the saved offset
                                // after recreation.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            return;

        } else if (dialogId != DIALOG_WAIT_FOR_TRACK_INFO) {

            return;

        } else if (pendingItem == null) {

            // A waiting dialog with nothing to fetch, for example one restored after recreation,
            // is closed. The removal is posted because the dialog is still being prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run () {
                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                });
            }

            return;
        }

        // The item is captured in a final local because the listener runs after pendingItem may
        // have changed.
        final AudioItem item = pendingItem; // For use in the task callback

        // Live streams are queried for stream info unless their URL matches downloadPath; a
        // matching URL shows empty info at once.
        if (item.type.isLiveStream()) {

            // Example: with downloadPath null, every non-null stream URL counts as new, so a
            // StreamInfoTask2 lookup starts for it.
            if (isNewHtml(item.uri)) {
                pendingItem = item;

                // The stream task receives the URL as its only parameter, and its listener is tied
                // to this activity and item.
                StreamInfoTask2 streamTask = new StreamInfoTask2(
                    new Audioplayer_1590606531_40dd7994c7StreamResultListener(this, item)
                );
                pendingTask = streamTask;
                streamTask.execute(new String[] {item.uri});
            } else {
                showTrackInfo(item, TrackInfo.empty());
            }

            return;
        }

        pendingItem = item;

        // Assets and other files share one metadata listener; live streams use the stream listener
        // above.
        TrackInfoListener listener = new Audioplayer_1590606531_40dd7994c7TrackMetadataListener(this, item);

        // Assets are opened through the asset manager, prefixed by the playlist folder when it is
        // set. For example, folder "audio" and url "a.mp3" give "audio/a.mp3".
        if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            pendingTask = assetTask;

            try {
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if ( ! (folder == null || "".equals(folder)) ) {
                    path = folder + "/" + path;
                }

                AssetFileDescriptor afd;
                // openFd throws an IOException for a missing asset and for one stored compressed,
                // and either case lands in the catch below.
                afd = getAssets().openFd(path);
                assetTask.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException exception) {
                // On failure the lookup state is cleared and the runnable built for this item is
                // posted instead of a result.
                exception.printStackTrace();

                pendingTask = null;
                pendingItem = null;

                if (handler != null) {
                    handler.post(
                        new Audioplayer_1590606531_40dd7994c7ShowTrackInfoRunnable(this, item)
                    );
                }
            }

            return;
        }

        // Any other item goes through the file lookup by URL.
        StreamInfoTask fileTask = new StreamInfoTask(listener);
        // The task is kept so the wait dialog's cancel listener and onDestroy can stop it.
        pendingTask = fileTask;
        fileTask.execute(new String[] {item.uri});
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The submenus are checked to match the current modes each time the menu is prepared, so a
        // change made from the buttons shows here too.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = submenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {

            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                // Example: ALL_TRACKS checks repeat_mode_all, while OFF and any other mode leave
                // repeat_mode_off checked.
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
                MenuItem repeatModeItem = submenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // The request codes are the REQUEST_* values passed by checkStoragePermissionThenSet. The
        // track comes from pendingTrackIndex because the callback carries no track.
        int trackIndex;
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // An empty grantResults array, as when the request was interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than the three sound requests are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted, denied or unknown, so it
        // cannot be replayed.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED rebuilds the playlist,
        // SAVED reloads one up to 24 hours old, and other statuses do nothing.
        if (! playlistExpandable) {
            return;
        }

        // AdHelper.reset is called only for expandable playlists, before the manager's status is
        // checked.
        AdHelper.reset();

        PlaylistStatus status = Audioplayer_1590606531_40dd7994c7_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {

        // Set only when the platform retains state across a configuration change; onPause clears
        // it.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup still in progress is saved so that, after recreation, onCreate treats the track
        // info as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // downloadPath is saved under LastBad7Html and read back in onCreate.
        outState.putString("LastBad7Html", downloadPath);

        outState.putBoolean("ShowingTrackInfo", trackReady);

        // The scroll offset is saved only while the dialog is visible; otherwise onCreate restores
        // 0.
        if (trackReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is copied into the field as well as the bundle.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", streamUrl);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", genre);
        outState.putString("TrackInfoShoutcast", programName);
        outState.putString("TrackInfoDescription", imageUrl);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is restored in onCreate and shown again through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart () {
        super.onStart();

        // The player type is reread on every start, so a change made on another screen is picked
        // up.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first is still connecting. onStop
        // resets both flags after unbinding.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent(
                "com.seltatix.indiafmradios.audio.action.START",
                null,
                this,
                AudioService.class
            );

            // The bind intent carries the START action and player type 0, like the play intents.
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheServiceBound) {
            // The cache service is bound with a plain explicit intent; its connection callback
            // merges this screen's cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered here and unregistered in onStop, so broadcasts are handled
        // only while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.seltatix.indiafmradios.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter
                );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    filter
                );
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            // All five manager broadcasts for this activity's playlist go to one receiver, which
            // tells them apart by action.
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    filter
                );
            }
        }

        // Fills the controls from an already bound service, or shows the idle state until the
        // connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop () {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && ! Audioplayer_1590606531_40dd7994c7_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled so it stops before the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding keeps the audioService reference; it is replaced on the next connection or
            // dropped in onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false; // Rebind next time this activity is started
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                audioServiceReceiver
            );
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                setRingtoneReceiver
            );
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                playlistManagerReceiver
            );
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Refresh progress is collapsed, so the next start shows it only if a new request is made.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady (int statusColor, int toolbarTitleColor) {
        // A status color of -1 leaves the controls background unchanged; the title color goes to
        // applyThemeColors, where -1 means resolve from the theme.
        if (statusColor != -1) {
            toolbarColor = statusColor;
            // The controls container is cast to LinearLayout. A layout without it keeps its
            // background unchanged.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint () {
        // Intentionally empty.
    }

    @Override
    protected void setContentView () {
        // Supplies the layout that the base class sets, and onCreate looks up the music-controls
        // stub and the recycler in it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's records in line with the files on storage and with what the audio
     * service is playing. It returns true when any record changed so the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it on the worker thread.
         */
        Audioplayer_1590606531_40dd7994c7 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and false means
            // no redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            // Storage and network are each sampled once for the whole pass.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean networkPresent = NetworkState.isConnected();

            if (activity.audioService != null) {
                // When the service is on another playlist, currentItem is the empty item, and
                // every use below also requires isAudioPlaylist, so no row counts as the playing
                // track.
                boolean isAudioPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isAudioPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int limit = activity.playlist.size();
                // isCancelled is checked on every pass so the cancel in onStop ends the scan
                // early.
                for (int index = 0; index < limit && ! isCancelled(); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    boolean isPlayingTrack = item.isSameAs(currentItem);
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // A flagged record whose file is missing, or whose storage is unavailable,
                        // gets its flag cleared.
                        if (cacheItem.downloaded) {
                            boolean cacheFileExists = storageAvailable &&
                                activity.isCachedFileAvailable(cacheItem.fileName);
                            if (! cacheFileExists) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheFileExists = storageAvailable &&
                                activity.isCachedFileAvailable(cacheItem.fileName);
                            if (cacheFileExists) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued downloads are re-requested only while the network is up, and
                        // never for live streams or uncacheable items.
                        if (
                            networkPresent &&
                            state == CacheItem.CacheState.QUEUED
                        ) {
                            if (item.isCacheable() && ! item.type.isLiveStream()) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        } else if (
                            (
                                state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING
                            ) &&
                            ! (isAudioPlaylist && isPlayingTrack)
                        ) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Example: this playlist's current track with the service playing a stream
                    // becomes STREAMING, a non-streaming play becomes PLAYING, and a paused
                    // service gives PAUSED.
                    if (isAudioPlaylist && isPlayingTrack) {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            // A current track that is neither playing nor paused keeps its record
                            // unchanged.
                            if (! activity.audioService.isPaused()) {
                                continue;
                            }
                            newState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemStatus(url, newState);
                        changed = true;
                    }
                }
            } else {
                // With no audio service, only the file checks run; playback states are not
                // touched.
                int limit = activity.playlist.size();
                for (int index = 0; index < limit && ! isCancelled(); index++) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    if (! activity.audioCacheService.hasItem(url)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                    if (cacheItem.downloaded) {
                        boolean cacheFileExists = storageAvailable &&
                            activity.isCachedFileAvailable(cacheItem.fileName);
                        if (cacheFileExists) {
                            continue;
                        }
                        activity.audioCacheService.setItemFlag(url, false);
                    } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                            continue;
                        }
                        boolean cacheFileExists = storageAvailable &&
                            activity.isCachedFileAvailable(cacheItem.fileName);
                        if (cacheFileExists) {
                            activity.audioCacheService.setItemFlag(url, true);
                        } else {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                        }
                    }
                    // Reached only after a flag or state was written; every unchanged case
                    // continues earlier.
                    changed = true;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for a null URL or one equal to downloadPath.
     */
    private boolean isNewHtml (String url) {
        return url != null && ! url.equals(downloadPath);
    }

    /**
     * Receives AudioService broadcasts through the local manager between onStart and onStop and
     * mirrors them into the title, seek bar, buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is on another playlist, so another screen's
            // playback does not change this screen.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state name, which maps onto the four playback states
            // handled below.
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button is shown as soon as preparation starts, before audio is
                        // heard.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, any title other than the no-track text is cleared.
                        if (
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))
                        ) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updatePlaybackUi sets the duration and title and starts the
                        // once-a-second progress updater.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks until playback resumes or stops.
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so rows show the new playing or paused
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a cached seek bar the position update is dropped, including the time
                // text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.seltatix.indiafmradios.extra.SEEK_POSITION",
                        0
                    );

                    seekBar.setProgress(seekPosition);
                    String formatted = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(formatted);
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

                // A missing or empty text is shown as the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                // Don't remove the status text if an error is being displayed,
                // and the player is stopped.
                else if (
                    audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    ! statusText.equals(getString(R.string.no_track))
                ) {

                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (text != null) {
                    // The error is stored as the status text, which keeps updatePlaybackUi from
                    // replacing it with the track title.
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results for this playlist file and installs the playlist in the
     * activity, the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (
                "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)
            ) {
                // This is computed before the playlist field is replaced, because it compares the
                // service's playlist with the list shown until now. A service with no playlist
                // counts as using it.
                boolean usingLoadedPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The modes are read before the playlist is replaced, so a fallback in
                // getShuffleMode or getRepeatMode still sees the previous playlist. They then
                // override whatever modes were stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now the playlist is from the local manager.
                Playlist loadedPlaylist = Audioplayer_1590606531_40dd7994c7_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    return;
                }
                playlist = loadedPlaylist;

                // Update the playlist from shared preferences.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // updateServicePlaylist can move the new playlist's current index onto the
                // service's track before refreshList draws the rows.
                updateServicePlaylist(playlist);

                refreshList();

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // The loaded playlist is saved again so the file holds the modes applied above.
                savePlaylist();

                // The service moves to the new instance only if it had no playlist or was on the
                // same tracks; a service on another screen's playlist is left alone.
                if (usingLoadedPlaylist) {
                    // usingLoadedPlaylist was computed against the previous playlist, so a service
                    // that was on the same tracks moves to the new instance.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                updatePlaybackUi();

                if (
                    audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused
                ) {
                    // Blinking resumes for a paused service, as it does in onServiceConnected.
                    startBlinking();
                }

            } else if (
                "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)
            ) {
                // With no usable saved playlist, the playlist is rebuilt from the resource arrays.
                // The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (
                "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)
            ) {
                // This follows the same order as the loaded case. There is no save here because
                // expandPlaylist asks the manager to save after expanding.
                boolean usingLoadedPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Now the playlist is from the local manager.
                Playlist expandedPlaylist = Audioplayer_1590606531_40dd7994c7_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Update the playlist from shared preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usingLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when the manager returned no playlist, so it
                // cannot stay on screen.
                hideRefreshAction();
            } else if (
                "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
            ) {
                // Nothing to do.
            } else if (
                "com.seltatix.indiafmradios.Audioplayer_1590606531_40dd7994c7.PlaylistManager.broadcast.ERROR".equals(action)
            ) {
                // The status extra carries a PlaylistStatus name.
                String text = intent.getStringExtra(
                    "com.seltatix.indiafmradios.PlaylistManager.extra.STATUS"
                );
                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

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

    /**
     * Tracks the AudioService binding. On connection the service and the displayed playlist are
     * reconciled and any pending auto-play is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (
            ComponentName name,
            IBinder service
        ) {
            // The service is obtained from the binder's reference. The null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set before anything else, so a playTrackAt call from here updates
            // the controls instead of binding again.
            serviceBound = true;

            updatePlaybackUi();

            if (
                audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused
            ) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts the displayed playlist.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    // Use the service's playlist instance when it holds the same tracks.
                    playlist = audioPlaylist;

                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Both auto-play flags are cleared here so the next refreshList does not start
                // playback a second time.
                boolean canAutoPlay = audioService.isStopped() ||
                    audioService.isPaused() && ! playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // One-time autoplay of the requested track.
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }

            }

            // The indicators are redrawn because the mode getters can now fall back on the service
            // or the adopted playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (
            ComponentName name,
            IBinder service
        ) {
            // Same binder pattern as the audio service: the service is taken from serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The current file name is set before this playlist's cache file is merged in.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge(cacheFileName);
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Blinks the current-time text while playback is paused.
    private Blinker blinker = new Blinker(
        new Runnable() {
            @Override
            public final void run () {
                // Each run flips the text between visible and invisible, and stopBlinking restores
                // it to visible.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = ! blinkVisible;
                }
            }
        }
    );

    /**
     * Keeps the seek bar and time text in step once a second while playing. It is restarted from
     * updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run () {
            // After onStop clears seekBar, or with no service, the chain ends at the next run.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // SeekBar clamps the -1 to 0.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // No further run is posted once playback stops or pauses, so the chain ends on its own
            // until updatePlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
