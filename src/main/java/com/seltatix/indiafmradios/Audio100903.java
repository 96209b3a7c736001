/*
 * Runs a playlist screen for audio tracks and live streams, with a player bar and per-track
 * actions. It binds to AudioService for playback and to AudioCacheService for downloads. It
 * follows both through local broadcasts, along with the results of Audio100903_PlaylistManager,
 * which loads, expands and saves the playlist as a JSON file. The playlist field is handed to the
 * service through setPlaylist, and many handlers check isCurrentPlaylistPlaying before touching
 * the shared controls. onCreate builds the views and starts the playlist load, onStart binds the
 * services and registers the receivers, and onStop undoes all of it. Shuffle mode, repeat mode and
 * list position are kept in SharedPreferences.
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
 * The activity is its own click, row-click and row-context-menu listener, which is why refreshList
 * passes the same instance to PlaylistAdapter three times.
 */
public class Audio100903 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameId; both share actions then
     * pass it to AppInfo.getAppName for the fallback text.
     */
    int appNameId = -1;
    /**
     * Set only from a main color other than -1 in onToolbarSwatchReady, which paints it onto the
     * music controls layout.
     */
    private int toolbarColor;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onStop unbinds without
     * clearing it, so a non-null value does not by itself mean the service is still bound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection callback runs; bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while the first bind is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * All three receivers are registered and unregistered through this manager, so they only see
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in cacheServiceConnection; the context menu's cache actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LoadTask loadTask;
    /**
     * Cancelled with interruption and dropped in onStop so a sync does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for the details dialog; onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * True while the details dialog should show; the dialog's OK button and cancel listener clear
     * it, and it is saved so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area, saved while the dialog shows and reapplied by a
     * post in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * These strings are the whole content of the details dialog: showTrackInfo writes them,
     * onPrepareDialog hides every section whose string is null or empty, and onSaveInstanceState
     * keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. The track-info menu entry sets it before showing the
     * progress dialog, onPrepareDialog starts the lookup for it, and the result, a cancel or
     * onDestroy clear it. It is saved as a parcelable, so a lookup interrupted by recreation
     * starts again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value gets no lookup and shows
     * empty details straight away. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Restored from saved state or recomputed in onCreate from the track resource arrays;
     * onRestart and onStop only touch the playlist file when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True only for a launch with no saved state that did not come from a notification;
     * refreshList or onServiceConnected then try track 0 once and clear it.
     */
    private boolean autoPlayOnStart;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * replays startRefreshAnimation once it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist resources are
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the menu has not been created or the refresh item was removed; start and stop
     * of the animation check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown in the RecyclerView. It is replaced by the playlist manager's instance on
     * LOADED and EXPANDED broadcasts, and by the service's own instance in onServiceConnected when
     * the two match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Both tints are overwritten by applyThemeColors in onCreate and again from
     * onToolbarSwatchReady; the update methods for the play, mode and time views read them.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Lower-cases the fixed prefix and appends the suffix, giving audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so null means
     * not registered; the two fields below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These two carry the context-menu group id and row position across the asynchronous
     * permission dialog and the settings screen. -1 means nothing is pending, and they are reset
     * once a request is answered or declined.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Turns a RingtoneManager type into its localized label for error messages; any other value
     * throws IllegalArgumentException, so callers must pass one of the three TYPE_ constants.
     */
    private String getSoundTypeName(int settingsType) {
        switch (settingsType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + settingsType);
        }
    }

    /**
     * Second step of setting a sound, reached after the system-settings write check. With the
     * storage write permission it applies the sound at once. Without it, it requests the
     * permission, showing a rationale dialog first when the platform says one is due. The group id
     * doubles as the request code, so onRequestPermissionsResult knows which sound type was asked
     * for.
     */
    private void handleRingtonePermission(final int type, final int position) {
        // Stored before branching so the rationale dialog's OK button and
        // onRequestPermissionsResult can pick them up after this method returns.
        pendingPermissionCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the type parameter, so the request
                                // code is whatever group id is pending when OK is tapped.
                                ActivityCompat.requestPermissions(Audio100903.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later result does nothing with stale values.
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
                });
            }
            else {
                // No rationale is due, so the request is made at once with the group id as its
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already held: the group id is turned into a RingtoneManager type, and an
            // unknown id does nothing.
            switch (type) {
                case CONTEXT_MENU_RINGTONE_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_GROUP_ID:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission result will arrive on this path.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks the request and hands the actual work to SetRingtoneService through an intent. The
     * checks run in order: external storage mounted, playlist present, valid index with a non-null
     * item, not a live stream, and for ringtones a phone radio. Each failed check sets a message
     * that ends in one long toast.
     */
    private void setAsSound(int position, int settingsType) {
        String errorMessage = null;
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null, which ends in the
                // could-not-get-selected-item message instead of an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it is refused for all three sound
                    // types.
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(settingsType));
                    }
                    else if (!isTelephonyAvailable() && settingsType == RingtoneManager.TYPE_RINGTONE) {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                    else {
                        // The item, the playlist folder and the type go as extras, and the service
                        // runs on its own, so this method does not learn whether setting the sound
                        // succeeded.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", settingsType);
                        startService(intent);
                    }
                }
                else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                errorMessage = getString(R.string.error_no_playlist);
            }
        }
        else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(settingsType));
        }

        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount or removed storage reports another
     * state and is refused.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Finishes the request made in handleRingtonePermission. The request code picks the sound type
     * and pendingTrackIndex the row. A denial, or an empty result array (an interrupted request),
     * applies nothing. The pending values are cleared on every path, including unrelated codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Routes taps from the player bar. Play, pause and stop become intents to the service; prev
     * and next go to the service only while it holds this playlist, and otherwise move the local
     * selection and redraw the list. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int id = v.getId();
            boolean trackEvent = false;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The displayed playlist is handed to the service before PLAY is built, so
                    // play always starts from what is on screen, even if the service held another
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The selected row goes as TRACK_INDEX; without a playlist it falls back to 0.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", track);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    trackEvent = true;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
            }
            else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying already requires audioService to be non-null, so the
                // service is known on this branch.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                }
                else {
                    RecyclerView.Adapter adapter;
                    // The service holds another list or none, so only the highlighted row moves
                    // and no playback starts.
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                }
                else {
                    RecyclerView.Adapter adapter;
                    if (playlist != null) {
                        // The same local-only move as prev, passing MANUAL as the reason to
                        // Playlist.next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Reads the persisted mode first, so the toggle flips the last choice the user
                // saved, even if the playlist object has been replaced since.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                // Each tap moves one step around the cycle, and the toast names the new mode.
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
            // The commands go through startService, so the service is started, not only bound, and
            // keeps running after this activity unbinds in onStop.
            if (intent != null) {
                startService(intent);
            }
            // Only the play button logs an analytics event; the other controls log nothing.
            if (trackEvent) {
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100903");
            }
        }
    }

    /**
     * A row tap plays that row and logs a play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100903");
        }
    }

    /**
     * Context-menu group ids. Each entry stores its row position as the item id, so
     * onContextItemSelected reads the position back from getItemId. The first three also serve as
     * permission request codes.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;

    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

    /**
     * With these values the context menu offers track info and share only; the sound entries are
     * not added while their switches are false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * A missing TelephonyManager counts as available; only a device that reports PHONE_TYPE_NONE
     * is refused ringtone setting.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the long-press menu for one row. The row position is stored as each entry's item id
     * so the selection handler can look the track up again. An invalid position adds nothing. A
     * null item still gets the enabled sound and share entries, but no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the row position carried in the item id. Item id -1 and
     * unknown groups go to the superclass. Groups 11 to 19 act on the cache service or the player,
     * and each checks its own preconditions, so an entry for a row that has since changed just
     * does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is taken as an entry that does not belong to this activity's per-row menu.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info starts a two-dialog flow: the progress dialog's onPrepareDialog starts the
        // lookup for pendingItem, and showTrackInfo later swaps in the details dialog.
        if (groupId == CONTEXT_MENU_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_DETAILS);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                // Each sound entry first checks system-settings write access, which is always
                // granted below Android M. Without it, the settings-screen flow runs and resumes
                // through onActivityResult; with it, the storage permission step follows.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(CONTEXT_MENU_RINGTONE_GROUP_ID, itemId);
                    }
                    else {
                        handleSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP_ID, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(CONTEXT_MENU_NOTIFICATION_GROUP_ID, itemId);
                    }
                    else {
                        handleSettingsPermission(CONTEXT_MENU_NOTIFICATION_GROUP_ID, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(CONTEXT_MENU_ALARM_GROUP_ID, itemId);
                    }
                    else {
                        handleSettingsPermission(CONTEXT_MENU_ALARM_GROUP_ID, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                // Shares plain text built by buildTrackLabel for the long-pressed row; a missing
                // playlist or item ends in a toast and nothing is sent.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String label = buildTrackLabel(selected);
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track to the cache and play it once it is available
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable, non-live items qualify; anything else makes this entry a
                    // silent no-op.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        // This is the command fired after the download finishes: play row itemId
                        // of this playlist, tagged with the playlist manager's prefix and, when
                        // there is one, the title.
                        Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100903_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                        }
                        // A load request for the same JSON file travels inside the play command as
                        // a PendingIntent with its own request code.
                        Intent loadIntent = Audio100903_PlaylistManager.createLoadIntent(this, "Audio100903_playlist.json");
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Each PendingIntent takes a fresh code from IdGenerator.next(). With
                        // flags 0, PendingIntent.getService returns an existing PendingIntent, old
                        // extras included, when the request code and an equal intent already match
                        // one, so a shared code could play an earlier track index.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service is called directly. Otherwise the same request
                        // goes as a DOWNLOAD intent, which also starts the service, with the
                        // autoplay PendingIntent as an extra.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else {
                            // getService returned null, so the download is not started and a toast
                            // reports it.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, calling the bound service directly or sending a
            // DOWNLOAD intent with AUTOPLAY false. Live or non-downloadable items are skipped
            // silently.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; while unbound, this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the row and log a play event, like a row tap.
            case 14:
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; on any other row they do nothing. startIndex and play-on-start are
            // reset before the command, as on the other paths that touch the service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds a track. The service's current track is sought to 0 and its saved cache
            // progress is zeroed. Any other row only has its saved progress zeroed, which needs
            // the cache service. The list is redrawn only when one of these changes happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, calling the bound service directly or sending a DELETE
            // intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100903");
        }
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the audio service's broadcasts into the player bar. Every broadcast is dropped
         * unless the service holds this activity's playlist, so playback of a different list never
         * changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // State changes drive the bar: Preparing shows pause and zero progress, Stopped resets
            // progress and blanks the title, Playing reloads the bar through refreshPlayerUi, and
            // Paused starts blinking the elapsed time.
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of an AudioService.PlaybackState constant;
                // valueOf throws IllegalArgumentException on an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it is not already no_track, so the
                        // no_track prompt survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows are rebound against the
                // new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's max, which
                    // refreshPlayerUi takes from getDuration, and it is formatted into the
                    // elapsed-time label.
                    int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped, a new
                // text becomes empty unless the title already reads no_track, which matches the
                // Stopped branch above.
                String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio100903_activity_title);
    }

    /**
     * Builds share text by wrapping a label in the listening_to string. With a title, the label is
     * the title plus whichever of artist, album and year are present, in parentheses and separated
     * by commas; remote items then add their uri after a space. Without a title, the label is the
     * uri, and with neither it is empty. For example, title Song, artist A and year 1999 on a
     * remote item at u give Song (A, 1999) u.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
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
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is never empty on this branch, so a space always separates it from the
                // uri.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Receives the stream lookup's result. The pending lookup is cleared at once and the dialog
     * switch is posted to the handler. TrackInfo.empty() is compared by identity and means no
     * details.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog switch is posted to the handler created with the activity, so it runs on
            // the main thread after the current callback returns; the progress dialog is removed
            // before the details dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_DETAILS);
                    String description;
                    if (info != null && info != TrackInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title; otherwise it is just the item
                        // title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
                        // A status of 0 reads as offline and anything else as online; the listener
                        // counts and bitrate follow, one per line.
                        description = getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides any sections
                    // left from an earlier item; the description comes from the playlist item, not
                    // from the lookup.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_GET_TRACK_DETAILS);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri different from lastBadHtml; onPrepareDialog uses it to skip the
     * lookup for the uri stored there.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Tints the shuffle button with the primary tint while shuffling and the secondary tint while
     * sequential; an unknown mode resets the icon and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the displayed list, the service's list, the indicator and the
     * preferences, then shows an optional toast. The local list is reshuffled on every switch to
     * SHUFFLE. The service's list is reshuffled only when there is no local list or hasSameOrder
     * reports false.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToReshuffle = playlist == null || !newPlaylist.hasSameOrder(playlist);
                if (needToReshuffle) {
                    newPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which loadShuffleMode reads back
                // with valueOf; commit writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint; ONE_TRACK swaps to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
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
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, unlike shuffle, where the field on the
     * service's playlist is set directly. The local list, indicator and preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Before onCreateOptionsMenu has
     * found it, it only records startProgressWhenReady so the animation starts once the menu is
     * built.
     */
    private void startRefreshAnimation() {
        boolean startProgress = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the action view and clears the deferred flag, so a menu created later does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the elapsed-time view the first time and caches it; a missing view makes the call a
     * no-op. setTotalTime follows the same pattern.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs at most one
     * pending autoplay. An AutoPlayTrack index takes priority over autoPlayOnStart. Either plays
     * only when the service is stopped, or paused on a different list, so a paused session of this
     * list is not restarted. Without a service, the pending autoplay waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100903));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                // Example: opened with AutoPlayTrack 3 while the service is paused on this same
                // list, samePlaylist is true, so nothing plays and autoPlayTrack drops to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    // No autoplay is pending, and autoPlayOnStart is already false on this branch.
                    return;
                }
                // Also cleared after an AutoPlayTrack run, so a fresh launch autoplays at most
                // once.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A newTint of -1 means no color was supplied: the primary tint then comes from the toolbar
     * theme's text color, or keeps its old value when the theme attribute is missing. The
     * secondary tint is derived from the primary through the same theme, or equals it when there
     * is none. Play, pause, prev, next and both times take the primary tint; shuffle and repeat
     * take the secondary.
     */
    private void applyThemeColors(int newTint) {
        if (newTint == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            primaryTint = newTint;
        }
        secondaryTint = primaryTint;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), primaryTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
    }

    /**
     * Named file shared for the shuffle and repeat modes; list position is kept separately in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference always wins: loadRepeatMode returns OFF by default whenever the
     * preferences exist, so the playlist and service fallbacks apply only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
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

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException; loadShuffleMode has the same rule.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Scrolls to the saved first fully visible row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, along with the playlist's player state name and current
     * index when a playlist exists, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION when no row is fully visible, for example with an empty list; stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * as JSON. The expander template with the current modes is handed over through the static
     * setCurrentPlaylist before the intent is sent. The result comes back as a PLAYLIST_EXPANDED
     * broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100903.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio100903_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio100903/playlist_22";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio100903_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100903_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100903_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100903_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100903_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100903_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes the current list through the manager's static slot, then asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100903.PlaylistManager.action.SAVE", null,
                this, Audio100903_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100903_playlist.json");
        Audio100903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new list. A service with no list yet simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service's playlist with newPlaylist. When they are already the same
                // instance, the index search is skipped and only the player state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // with indexOf and then by uri. An index that is not valid for the new list
                    // leaves its selection unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when no index was set, so the new list knows
                // whether the service is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the row, then, when the adapter has an item there and the service is known, hands
     * over the playlist and sends PLAY with TRACK_INDEX. titleView is dropped so setTrackTitle
     * looks the view up again. If the service is no longer bound, the same intent is used to bind,
     * and refreshPlayerUi runs from onServiceConnected instead.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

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
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String confirmationMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmationMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pins share to the toolbar when shareMenuVisible, else removes it. The refresh item is kept
     * only with needRefreshAction; removing it nulls refreshMenuItem so later animation calls fall
     * back to the deferred flag. A deferred animation is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Share text prefers the service's now-playing text (unless it reads no_track), plus the uri
     * of a remote current item. Next comes the label of the selected playlist row, and last a
     * generic line with the app name. Refresh saves the scroll position and re-expands the
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String myShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        myShare = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (myShare.length() > 0) {
                            myShare += " ";
                        }
                        myShare += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    myShare = buildTrackLabel(playlist.getCurrentItem());
                }

                if (myShare.length() == 0) {
                    myShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent myShareIntent = new Intent(Intent.ACTION_SEND);
                myShareIntent.setType("text/plain");
                myShareIntent.putExtra(Intent.EXTRA_TEXT, myShare);
                startActivity(myShareIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saved before expanding so refreshList can restore the same row when the rebuilt
                // list arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100903");
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they fall through to the
                // superclass unhandled.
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

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
     * Takes results from the playlist manager. LOADED and EXPANDED both install the manager's
     * current playlist with the persisted modes, sync it into the service and redraw; LOADED also
     * writes the list back and refreshes the player bar. NOT_LOADED falls back to expanding from
     * the resources. An ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one. When true, the service is handed the new list again after the
                // sync.
                boolean needRefresh = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio100903_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    savePlaylistToFile();
                    if (needRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // A paused session of this list resumes the blinking time after the reload
                    // rebuilt the bar.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRefresh = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio100903_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (needRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a playlist came back, so the spinner ends with every
                // EXPANDED broadcast.
                stopRefreshAnimation();
            }
            else if (!"com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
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

    private int displayRotation = -1;
    /**
     * Cached title view; nulled in onStop and playTrack so setTrackTitle looks it up again.
     */
    protected TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop; refreshPlayerUi always looks it up again, and resetProgress does so when
     * it is null.
     */
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    // Toggles the current time label on and off while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips visibility; stopBlink forces the label back to VISIBLE so it is
                // not left hidden.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Row to play on launch, read from the AutoPlayTrack extra; -1 means none, and it is reset
     * once it has been tried.
     */
    private int autoPlayTrack = -1;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is requested and the
     * service holds this playlist, so any other list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks only that the service is known and its playlist matches this one; the playback state
     * is not consulted, so paused and stopped also return true.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing until setCurrentTime has found currentTimeView.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Polls the service once a second, updating the bar and the elapsed time. It reschedules
     * itself only while isPlaying is true, so a pause ends the loop and refreshPlayerUi starts it
     * again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the player bar from the service. With this playlist in the service, it enables
     * seeking, sets the max to the duration, fills the title and times, starts polling while
     * playing and installs the seek listener. Otherwise it disables and zeroes the bar, shows
     * no_track and redraws the list. The seek bar is looked up on every call because onStop nulls
     * it.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, nothing is stored yet
                    // or it reads no_track, so a stream text or error message already shown is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        currentPosition = 0;
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    int totalPosition = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(totalPosition != -1 ? TimeFormatter.format(totalPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek the service; setProgress calls from the poller
                        // report fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onCreate inflates the player bar, wires the buttons, sets up the list, restores saved
        // dialog and menu state, reads the launch extras, then either starts the playlist load or
        // builds the list in place, and finally applies the theme tints.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio100903_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoActive = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation counts as active, which makes the load below pass
            // a maxAge of 0 instead of one day.
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Restored activities and launches from a notification never autoplay track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, expandable resources load the saved JSON
        // through the manager, and other resources build the list in place from the arrays.
        // Otherwise only the menu flags are set and the result of the running load arrives by
        // broadcast.
        if (!Audio100903_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100903_track_types, R.array.Audio100903_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maxAge of 0 is passed while a details dialog is being restored, one day
                // otherwise, as MAX_AGE_MILLISECS.
                long maxAge = (!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100903/playlist_22";
                // addTracks returns the expander used from here on, so the reassignment keeps the
                // tracks it added.
                expander = expander.addTracks(this, R.array.Audio100903_track_files, R.array.Audio100903_track_titles, R.array.Audio100903_track_descriptions, R.array.Audio100903_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = getCurrentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100903_track_types, R.array.Audio100903_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio100903_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive both tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the JSON file, passing maxAge as the age limit; the outcome arrives
     * as LOADED or NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100903.PlaylistManager.action.LOAD", null, this, Audio100903_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100903_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause so a later refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On returning to the screen, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED re-expands, SAVED reloads with a one-day limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100903_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a repeated
     * onStart adds nothing; onStop undoes all of it. refreshPlayerUi runs before the binding
     * completes, so it shows the no-service state until onServiceConnected refreshes again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)  {
            bindRequested = true;
            // The bind intent carries the START action and the player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");

            // Every filter adds CATEGORY_DEFAULT, so broadcasts that set other categories will not
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100903.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and stops the refresh
     * animation. audioService itself is kept, which is why playTrack checks serviceBound
     * separately.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio100903_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Reset so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Write-settings access is granted implicitly below Android M; from M on it is a per-app
     * switch that Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Explains the need and, on OK, opens the system page for this package's write-settings access
     * with request code 50. That page returns no grant result, so onActivityResult checks
     * canWriteSettings again and then continues into handleRingtonePermission.
     */
    private void handleSettingsPermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                startActivityForResult(intent, 50);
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
                });
    }

    /**
     * Only code 50 is handled here. With access now granted and a request pending, it continues to
     * the storage permission step; otherwise the pending request is dropped. The superclass still
     * sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconnects the screen to the service each time it binds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef, refreshes the bar and resumes blinking
        // if this list is paused. A non-empty service list that matches the local one replaces it,
        // so both share one instance. A missing or empty service list is replaced by the local
        // one. Any pending autoplay then runs, followed by an indicator refresh.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service list that does not match is left untouched, so playback of
                // another list keeps its own.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.matches(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                // Same order and stopped-or-paused check as refreshList; autoPlayOnStart is
                // cleared on either branch so it fires once.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className){
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Sets the service's current file to audio_cache.dat, then calls loadAndMerge with this
        // screen's own cache file.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio100903_cache.dat");
        }

        // loadTask is dropped along with the bound flag; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Asks the shared helper, with the material theme key, whether a parent screen is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the showDialog API: DIALOG_GETTING_DETAILS is the progress spinner whose preparation
     * starts the lookup, and DIALOG_GET_TRACK_DETAILS shows the result.
     */
    private static final int DIALOG_GET_TRACK_DETAILS = 2;
    private static final int DIALOG_GETTING_DETAILS = 3;

    // The split-out track info helpers (Audio100903StreamResultListener,
    // Audio100903TrackMetadataListener, Audio100903ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100903 activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            endTrackInfoLookup(activity);
            new Audio100903TrackInfoErrorRunnable(activity).run();
        }
        else {
            activity.showTrackInfo(item, info);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100903 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100903 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100903 activity) {
    }

    /**
     * Creates each dialog once per id; onPrepareDialog refills the contents on every showDialog.
     * The details dialog keeps its inflated view in trackInfoView, and closing it by OK or cancel
     * clears showingTrackInfo. Cancelling the spinner cancels a running lookup and removes the
     * spinner so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GET_TRACK_DETAILS: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case DIALOG_GETTING_DETAILS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_DETAILS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the details dialog, fills each section from its field and hides the heading, divider and
     * text together when the field is empty. For the spinner, starts the lookup that fits the
     * pending item: StreamInfoTask2 for live streams whose uri is not lastBadHtml, AssetInfoTask
     * on an opened descriptor for assets, and StreamInfoTask for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GET_TRACK_DETAILS) {
            // Skipped when the dialog is prepared after being closed, so closed-dialog preparation
            // does not touch the views.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the newly set text has been laid
                            // out; scrolling earlier could be clamped to the old height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_DETAILS) {
            // This also runs for a spinner restored after recreation, so a saved pendingItem
            // starts its lookup again here.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.ResultListener listener = new Audio100903StreamResultListener(this, item);
                        StreamInfoTask2 infoTask = new StreamInfoTask2(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.uri});
                    }
                    else {
                        // A uri equal to lastBadHtml gets empty info, so the dialog shows only the
                        // title and description.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new Audio100903TrackMetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(listener);
                    trackInfoTask = infoTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set: folder f
                        // and uri a.mp3 open f/a.mp3, and an empty folder opens a.mp3 directly.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        infoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio100903ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                StreamInfoTask infoTask = new StreamInfoTask(listener);
                trackInfoTask = infoTask;
                infoTask.execute(new String[] {item.uri});
                return;
            }
            // No pending item, for example when the lookup already finished before recreation, so
            // the spinner removes itself on the next loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_DETAILS);
                    }
                });
            }
        }
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass tears the
     * activity down; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A mainColor of -1 leaves the control bar background as it is; dullColor goes straight to
     * applyThemeColors, where -1 means derive the tints from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int dullColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dullColor);
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is refreshed and saved only while the
     * details dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the radio entries from the persisted modes each time the menu opens, so they follow
     * changes made through the player bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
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

    /**
     * statusText is updated even when the view is missing, because other code compares it with
     * no_track and it is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {

        Audio100903 activity;

        /**
         * Walks every track that has a cache entry. The downloaded flag is cleared when
         * NetworkState.isWifi() is false or the cached file is missing, and DOWNLOADED entries
         * without the flag are flagged when the file exists or else reset to NONE. With a service,
         * QUEUED entries are requested while downloads are allowed, PLAYING or STREAMING entries
         * that are not the service's current item become STOPPED, and the current item gets
         * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean modified = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isWifi();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem enclosure = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        // Checked per track so cancel(true) from onStop ends the loop early; the
                        // modified flag reached so far is still returned.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameEnclosure = audioItem.isSameAs(enclosure);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() != 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameEnclosure) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (samePlaylist && sameEnclosure) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // Neither playing nor paused: the current item keeps its cache
                                    // state.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled; player states are left alone.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                    modified = true;
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() != 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the sync changed something and was not cancelled, since the
         * list may be gone after onStop.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean modified = (Boolean) object;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
