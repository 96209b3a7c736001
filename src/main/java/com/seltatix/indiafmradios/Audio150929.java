/*
 * Runs the audio playlist screen: it lists tracks from resource arrays, drives a bound
 * AudioService through intents to play, pause, stop and skip, and mirrors the service's state in a
 * control bar with a seek bar, times, a title and shuffle and repeat indicators. The playlist is
 * either built straight from resources in onCreate or, when it is expandable, loaded and expanded
 * by Audio150929_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles. Playback updates come back the same way to AudioServiceReceiver, and onStart sets up
 * the receivers and the two service bindings that onStop tears down. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both the activity's playlist and the service's, while
 * the list's scroll position and current track go to the activity's own preferences. Per-track
 * context menus add a track info dialog, sharing, cache downloads, and setting a ringtone once the
 * write-settings and storage permissions are in place.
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

public class Audio150929 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener
    {
    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    @Override
    protected boolean isParentReachable()
        {
        // The parent can be reached only when the shared helper finds it with the "material" key;
        // the helper is static, so every instance of this screen asks the same object.
        return parentChecker.isReachable(this, "material");
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        // The parent candidates come from a string array resource, so which screen counts as the
        // parent is set by resources and not by this class.
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        // The analytics title is the same string resource that onCreate passes to setToolbarTitle,
        // so both always show the same text.
        return getString(R.string.Audio150929_activity_title);
        }

    ///////////////////////////////////////////////////////////////////////////

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean ready = true;

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once through
     * AppInfo.getAppNameId, and the share actions use it for their fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * A ringtone request that is waiting for a permission: the code is 1 ringtone, 2 notification
     * or 3 alarm, and the index is the track it applies to. Both are -1 when nothing is pending,
     * and every permission path resets them to -1 once it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist shown in the list. It stays null while an expandable playlist is still loading,
     * and it may be swapped for the service's own Playlist object when that one matches, so that
     * both share the same current index.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Starting tint for the play, pause, skip, time and title views; applyThemeColors replaces it
     * with a color from the toolbar theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyThemeColors derives it
     * from accentColor through the toolbar theme's secondary color.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it has to exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True between the cache service's onServiceConnected and its unbinding in onStop or its
     * disconnect. While it is false, the cache actions fall back to starting AudioCacheService
     * with DOWNLOAD or DELETE intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * playlistExpandable is true when Playlist.isExpandable says the resource arrays need the
     * manager to expand them. refreshNeeded keeps the refresh menu item, and progressWhenReady
     * remembers that refresh progress must be shown once the menu exists. All three survive
     * rotation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    /**
     * The last text put into the title view. It is saved across rotation, and the receivers
     * compare it with the no_track string to decide whether the title may be cleared or replaced.
     */
    private String statusText;

    /**
     * Switches for the context menu actions; an action is offered in onCreateItemContextMenu and
     * carried out in onContextItemSelected only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * The refresh menu item, kept only when refreshNeeded is true; showRefreshMenu and
     * hideRefreshMenu expand or collapse its action view to show expansion progress.
     */
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * autoPlayPending asks to start track 0 once, and only on a fresh launch that did not come
     * from the notification. autoPlayTrack is an explicit track from the launching intent's
     * AutoPlayTrack extra, -1 for none, and it takes priority. Whichever of onServiceConnected and
     * refreshAdapter first sees both a playlist and a service uses them up.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // Handles the playback broadcasts registered in onStart: state changes, seek position,
            // now-playing text, track changes and errors.
            final String action = intent.getAction();

            // isCurrentTrackPlaying is true only when the service's playlist matches this
            // screen's, so broadcasts about a playlist from another screen never touch these
            // views.
            if (!Audio150929.this.isCurrentTrackPlaying())
                {
                // ignore broadcasts that don't pertain to our playlist
                return;
                }

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
                {
                // The STATE extra has to be the name of a PlaybackState constant: Enum.valueOf
                // throws on a null or unknown name.
                final String stateStr = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                final int playerType = intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playerState)
                    {
                    // Stopped resets the bar to zero, shows the play button and ends the paused
                    // blink. The title is cleared only when it is not already the no_track text,
                    // so a "no track" message stays up.
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While the service prepares a track, its now-playing text goes into the title
                    // and the pause button is already shown, so the bar looks active before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio150929.this.seekBar != null) {
                            Audio150929.this.seekBar.setProgress(0);
                        }
                        Audio150929.this.setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackViews reads duration and position from the service and,
                    // because the service is playing, schedules progressUpdater to tick every 1000
                    // ms.
                    case Playing:
                        updatePlaybackViews();
                        Audio150929.this.updatePlayPauseButtons(true);
                        Audio150929.this.stopBlinking();
                        break;

                    // Paused makes the current time blink through blinker until a Stopped,
                    // Preparing or Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }

                // Every state change redraws all rows, so the row icons for playing, paused or
                // stopped follow the service.
                RecyclerView list = Audio150929.this.recyclerView;
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                }

            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null) {
                    // SEEK_POSITION is in the same units as the seek bar's max, which
                    // updatePlaybackViews sets from getDuration; a missing extra counts as 0 and
                    // shows "0:00".
                    final int newPos = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
                }

            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String itemName = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown unless the service is stopped and the title is not "no
                // track", in which case the title is blanked. For example, a stopped service
                // sending "Song A" over the title "Song A" yields an empty title, while null or ""
                // always shows the no_track string.
                if (itemName != null && itemName.length() != 0) {
                    if (audioService != null
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        itemName = "";
                    }
                }
                else {
                    itemName = getString(R.string.no_track);
                }

                setTrackTitle(itemName);
                }

            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
                {
                }

            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
                {
                // The service's error message replaces the track title; a missing message leaves
                // the title unchanged.
                final String err = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (err != null)
                    {
                    setTrackTitle(err);
                    }
                }
            }
        }

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // Receives the SetRingtoneService result actions registered in onStart.
            final String action = intent.getAction();

            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
                {

                }

            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action))
                {

                }
            }
        }

    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // Reacts to Audio150929_PlaylistManager's results: a loaded, unloaded or expanded
            // playlist, a finished save, or an error.
            final String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist yet or is on one matching the old playlist, so the service is then
                // handed the new one as well.
                boolean playing = audioService != null &&
                                  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle are read before the swap. getRepeatMode and getShuffleMode
                // check the preferences first, so the loaded playlist takes the user's saved modes
                // and not the ones stored in the file.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                // The manager hands the result over through its static current playlist and not
                // through the intent; a null result leaves the screen as it was.
                Playlist loadedPlaylist = Audio150929_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // syncServicePlaylist moves the service's current track and player state onto
                    // the loaded copy, so the highlighted row and the playing track still agree
                    // after a reload.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying this screen's modes and current index, is
                    // written back through the manager.
                    savePlaylist();

                    if (playing)
                        {
                        // reload the playlist into the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }

                    // The views are redrawn, and the paused blink restarts, because the playlist
                    // object the receivers compare against has changed.
                    updatePlaybackViews();

                    if (audioService != null && isCurrentTrackPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    }
                }

            else if ("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // With no saved playlist to load, the list is rebuilt from the resource arrays;
                // expandPlaylist asks the manager to save the result, which then comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                }

            else if ("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // Same handover as PLAYLIST_LOADED, except the playlist is not saved here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean playing = audioService != null &&
                                  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio150929_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                        {
                        // reload the playlist into the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }
                    }

                // Expansion is over, so the refresh item's progress view collapses whether or not
                // a playlist was produced.
                hideRefreshMenu();
                }

            else if ("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }

            else if ("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // The status extra uses the PlaylistManager.extra prefix, without the Audio150929
                // part that the actions carry, and must name a PlaylistStatus constant or valueOf
                // throws.
                final String stage = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (stage != null)
                    {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(stage);
                    switch (status)
                        {
                        // A failed expansion only ends the refresh progress; other error stages
                        // leave the screen unchanged.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        }
                    }
                }
            }
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            }
        }

    ///////////////////////////////////////////////////////////////////////////

    private void syncServicePlaylist(Playlist loadedPlaylist)
        {
        // Without a service or a playlist there is nothing to hand over, and the method does
        // nothing.
        if (audioService != null && loadedPlaylist != null)
            {
            final Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null)
                {
                // When the service already holds a different Playlist object for the same list,
                // its place is moved onto the new object; a non-matching service playlist returns
                // at once, so the service stays on it and is not given this one.
                Playlist.checkState();
                if (svcPl != loadedPlaylist)
                    {
                    if (!svcPl.matches(loadedPlaylist))
                        {
                        return;
                        }

                    // The service's own index is trusted unless it is -1 or no longer points at
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new list, first with indexOf and then by uri, so a track at a new
                    // position is still found. For example, index -1 with the playing uri at slot
                    // 2 of the new list gives 2.
                    int curTrack = svcPl.getCurrentIndex();
                    if (curTrack == -1 || !AudioItem.areSame(svcPl.getItem(curTrack), audioService.getCurrentItem()))
                        {
                        // find the playing item in the new playlist
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                            {
                            curTrack = loadedPlaylist.indexOf(playingItem);
                            if (curTrack == -1)
                                {
                                curTrack = loadedPlaylist.indexOfUrl(playingItem.uri);
                                }
                            }
                        else
                            {
                            curTrack = -1;
                            }
                        }

                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(curTrack))
                        {
                        loadedPlaylist.setCurrentIndex(curTrack);
                        }
                    }

                // The service's playback state is copied so that saveListIndex, which writes
                // playerState's name, has a value to store.
                loadedPlaylist.playerState = audioService.getState();
                }

            // load the new playlist into the audio service
            audioService.setPlaylist(loadedPlaylist);
            // The service is given the new playlist object and its start index is set back to 0.
            audioService.startIndex = 0;
            }
        }

    @Override
    public void onStart()
        {
        super.onStart();

        // The player type is read again on each start so that changes made to the preferences
        // elsewhere take effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the service
        // if needed, and the result comes back in playlistConnection.onServiceConnected.
        if (!serviceBound && !bindRequested)
            {
            bindRequested = true;
            final Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }

        // The cache service is bound on each start that is not already bound; cacheConnection
        // loads the cache files once it connects.
        if (!cacheBound)
            {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so every start and stop pair registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        if (playlistReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio150929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        // Right after binding, audioService is usually still null, so this shows the stopped "no
        // track" state until onServiceConnected calls it again.
        updatePlaybackViews();
        }

    @Override
    public void onStop()
        {
        super.onStop();

        // Skips the save when the manager is already saving, so two saves of the same file are not
        // started at once.
        if (playlistExpandable && !Audio150929_PlaylistManager.isSaving(this))
            {
            savePlaylist();
            }

        // A running cache sync is cancelled with interruption so it does not keep working on this
        // activity after it stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
            }

        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound)
            {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
            }

        if (cacheBound)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            }

        if (audioServiceReceiver != null)
            {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        if (playlistReceiver != null)
            {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // The cached title and seek bar are dropped so the next use looks them up again, and the
        // refresh progress is collapsed because the menu may be rebuilt.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
        }

    @Override
    public void onDestroy()
        {
        // Ends any track info lookup so its result does not arrive at a destroyed activity; the
        // pending item and the service reference are released too.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
            }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }

    @Override
    public void onPause()
        {
        super.onPause();
        // The scroll position, player state and current track go to the activity's preferences
        // whenever the screen leaves the foreground, before it may be destroyed.
        saveListIndex();
        retainingInstance = false;
        }

    @Override
    protected void onRestart()
        {
        super.onRestart();

        // After a restart an expandable playlist is brought back in line with the manager's last
        // recorded status: EXPANDED starts a new expansion, while SAVED reloads the file with a
        // maximum age of 86400000 ms, which is 24 hours.
        if (playlistExpandable) {
            // The ad helper is reset before the playlist work starts.
            AdHelper.reset();

            final PlaylistStatus status = Audio150929_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                }

            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
                }
            }
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio150929_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, inflate keeps the id of the music_controls layout root
            // instead of assigning a new one. onToolbarSwatchReady finds the controls by that id.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so the empty slot takes no space.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
                }
            }

        // Each transport button sends its clicks to onClick; a button missing from the layout is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            }
        if (playButton != null) {
            playButton.setOnClickListener(this);
            }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
            }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
            }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
            }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
            }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
            }

        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so
        // notifyDataSetChanged calls skip a full re-measure of the list.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
            }

        boolean fromTrackInfo = false;

        // On recreation the track info dialog's contents, any pending lookup, the title text and
        // the refresh flags are restored under the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts the same as an open dialog, so the playlist
            // reload below uses a maximum age of 0 instead of 24 hours.
            fromTrackInfo = fromTrackInfo || (pendingItem != null);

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
            {
            // An explicit track from the intent only counts on a fresh launch; after recreation it
            // was already used or dropped.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            }

        // Autoplay is armed only on a fresh launch that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not loading already, the playlist is either expandable, so it is
        // loaded through the manager and arrives later as a broadcast, or built at once from the
        // four resource arrays.
        if (!Audio150929_PlaylistManager.isLoading(this))
            {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio150929_track_types, R.array.Audio150929_track_files);
            if (playlistExpandable)
                {
                refreshNeeded = true;
                // The saved file is accepted if it is up to 86400000 ms (24 hours) old; when the
                // track info dialog was showing or being fetched, 0 is passed instead.
                final long expirationDelay = !showingTrackInfo && !fromTrackInfo
                                           ? 86400000L
                                           : 0L;

                startPlaylistLoad(expirationDelay);
                }
            else
                {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id and settings that expandPlaylist uses, so playlists built either way
                // match each other.
                expander.id = "Audio150929/playlist_11";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio150929_track_files,
                        R.array.Audio150929_track_titles, R.array.Audio150929_track_descriptions,
                        R.array.Audio150929_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                refreshAdapter();
                }
            }
        else
            {
            // A load is already running. After recreation the restored flags are kept; on a fresh
            // launch the expandable flag is worked out again. If the manager is expanding,
            // progress is shown on the refresh item, or deferred until the menu exists.
            if (savedInstanceState == null)
                {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio150929_track_types, R.array.Audio150929_track_files);
                }

            if (Audio150929_PlaylistManager.isExpanding(this))
                {
                showRefreshMenu();
                }
            }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
            }

        // -1 means no swatch color yet, so the accent is taken from the toolbar theme;
        // onToolbarSwatchReady applies a real color later.
        applyThemeColors(-1);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);

        // Only a lookup that is still running is saved, so onCreate can tell that the dialog was
        // being fetched.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
            }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The track info text scroll offset is taken from the live dialog view, so the text
        // reopens at the same place after rotation.
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    static private String getEventName()
        {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
        }

    @Override
    public final void onItemClick(final int index)
        { // click: start playing this file
        // A negative index, such as a row with no position, is ignored.
        if (index < 0) {
          return;
        }

        playTrackAt(index);

        {
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();

        // Logs the play under the fixed "Audio" category, "Play" action and "Audio150929" label.
        Analytics.logEvent("Audio", "Play", "Audio150929");
        }
        }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
        {
        // Menu items carry the action in their group id and the track index in their item id: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected
        // switches on the group.
        if (playlist != null && playlist.isValidIndex(index))
            {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                         R.string.audio_context_menu_track_info);
                }
            else
                {
                // A valid index with no item still gets a generic header, and the sound and share
                // entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            // The ringtone entry appears only on devices with a phone radio; notification and
            // alarm sounds do not need one.
            if (ringtoneAllowed && hasTelephony())
                {
                menu.add(1, index, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
                }

            if (notificationAllowed)
                {
                menu.add(2, index, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
                }

            if (alarmAllowed)
                {
                menu.add(3, index, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
                }

            if (shareAllowed)
                {
                menu.add(4, index, Menu.NONE,
                         R.string.audio_context_menu_share);
                }
            }
        }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
        {
        // The item id is the track index, so -1 is not a track and goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1)
            {
            return super.onContextItemSelected(menuItem);
            }

        AudioItem selectedItem = null;

        switch (menuItem.getGroupId())
            {
            case 6 : // track info
                {
                if (playlist != null)
                    {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        {
                        // The item is kept in pendingItem because onPrepareDialog for dialog 3
                        // reads it to start the metadata lookup.
                        pendingItem = selectedItem;
                        showDialog(3);
                        }
                    }
                }
                break;

            case 1 : // ringtone
                {
                // Setting a sound needs both the system write-settings permission and storage
                // access. If settings can be written, the storage check runs next; otherwise the
                // user is first sent to grant write settings, and onActivityResult carries on with
                // the stored code and index.
                if (ringtoneAllowed)
                    {
                    if (canWriteSettings())
                        {
                        requestRingtonePermission(1, index);
                        }
                    else
                        {
                        requestWriteSettingsPermission(1, index);
                        }
                    }
                }
                break;

            case 2 : // notification
                {
                if (notificationAllowed)
                    {
                    if (canWriteSettings())
                        {
                        requestRingtonePermission(2, index);
                        }
                    else
                        {
                        requestWriteSettingsPermission(2, index);
                        }
                    }
                }
                break;

            case 3 : // alarm
                {
                if (alarmAllowed)
                    {
                    if (canWriteSettings())
                        {
                        requestRingtonePermission(3, index);
                        }
                    else
                        {
                        requestWriteSettingsPermission(3, index);
                        }
                    }
                }
                break;

            case 4 : //share
                {
                if (shareAllowed)
                    {
                    String text = "";

                    int msg = -1;
                    Intent share = null;

                    // The share text names the track through describeTrack; a missing item or
                    // playlist shows an error toast and nothing is shared.
                    if (playlist != null)
                        {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null)
                            {
                            text = describeTrack(item);
                            if (text.length() == 0)
                                {
                                text = getString(R.string.listening_to,
                                                 AppInfo.getAppName(this, appNameResId));
                                }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                            }
                        else
                            {
                            msg = R.string.error_could_not_get_selected_item;
                            }
                        }
                    else
                        {
                        msg = R.string.error_no_playlist;
                        }

                    if (share != null)
                        {
                        startActivity(share);
                        }
                    else if (msg != -1)
                        {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 11 downloads a track and then plays it. The PLAY intent to AudioService is
            // wrapped in a PendingIntent that the cache service fires when the download finishes;
            // live streams and items that cannot be downloaded are skipped.
            case 11 : // download and play
                {
                if (playlist != null)
                    {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream())
                        {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // downloads do not collapse into one PendingIntent whose extras are
                        // shared.
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemName = selectedItem.title;

                        final Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
                        intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                        // The manager's action prefix and a load PendingIntent for the saved
                        // playlist file travel with the play request, so the service can rebuild
                        // the playlist if it no longer has it.
                        intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio150929_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", itemName);
                            }

                        // lets the audio service load the playlist if needed
                        final Intent loadIntent = Audio150929_PlaylistManager
                                .createLoadIntent(this, "Audio150929_playlist.json");
                        final PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null)
                            {
                            // A bound cache service takes the request directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying
                            // AUTOPLAY true and the play PendingIntent.
                            if (cacheService != null)
                                {
                                cacheService.download(selectedItem.uri,
                                                        false, true, pendingIntent);
                                }
                            else // not bound. issue a download request
                                {
                                final Intent i = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                i.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                                }

                            {
                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();

                            Analytics.logEvent("Audio", "Play", "Audio150929");
                            }
                            }
                        else // pendingIntent is null
                            {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Group 12 only queues the download; there is no autoplay.
            case 12 : // download without playing
                {
                if (playlist != null)
                    {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream())
                        {
                        if (cacheService != null)
                            {
                            cacheService.requestDownload(selectedItem.uri);
                            }
                        else // not bound. issue a download request
                            {
                            final Intent i = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
                            i.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                            startService(i);
                            }
                        }
                    }
                }
                break;

            // Group 13 cancels a download only while the cache service is bound; there is no
            // intent fallback for it.
            case 13: // cancel download
                {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                }
                break;

            case 19: // delete saved file
                {
                if (playlist != null)
                    {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        {
                        if (cacheService != null)
                            {
                            // Removes the cached copy of the track, through the bound service or a
                            // DELETE intent.
                            cacheService.deleteCached(selectedItem.uri);
                            }
                        else // not bound so send a request
                            {
                            final Intent i = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
                            startService(i);
                            }
                        }
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the track and log a play event.
            case 15: // play this file
                {
                    {
                    playTrackAt(index);

                    {
                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio150929");
                    }
                    }
                }
                break;

            case 16: // pause
                {
                // Pause and stop apply only when the chosen row is the current track of a playlist
                // that matches the service's; other rows are ignored.
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)))
                    {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                }
                break;

            case 17: // stop
                {
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)))
                    {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                }
                break;

            case 18: // reset
                {
                // Reset rewinds the track. On the service's current track it seeks to 0 and clears
                // the saved progress; on any other row only the cache's saved progress is cleared.
                // Rows are redrawn only when something changed.
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                        {
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                        changed = true;
                        }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                        }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }

        return true;
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon, or removed when sharing
        // is hidden.
        if (shareMenuVisible)
            {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        // The refresh item is kept only for playlists that can be refreshed. If an expansion began
        // before the menu existed, progressWhenReady is true and its progress view is shown now.
        if (refreshNeeded)
            {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshMenu();
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null)
            {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null)
                {
                // The submenu radio item that matches the current shuffle mode is checked: off for
                // SEQUENTIAL, on for anything else.
                boolean shuffle = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem item = sub.findItem(shuffle
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    {
                    item.setChecked(true);
                    }
                }
            }

        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null)
            {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null)
                {
                // The item starts as "off" so that a mode without a case still checks a valid
                // item.
                Playlist.RepeatMode seq = getRepeatMode();
                MenuItem item = sub.findItem(R.id.repeat_mode_off);
                switch (seq)
                    {
                    case OFF:
                        item = sub.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        item = sub.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = sub.findItem(R.id.repeat_mode_all);
                        break;
                    }

                if (item != null)
                    {
                    item.setChecked(true);
                    }
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
        {
        boolean changed = false;
        final int itemId = menuItem.getItemId();
        switch (itemId)
            {
            case R.id.refresh:
                {
                // The scroll position is saved first so the rebuilt list can return to it through
                // restoreListIndex.
                saveListIndex();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio150929");
                changed = true;
                }
                break;

            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                changed = true;
                }
                break;

            // Always shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle cases leave changed false, so the result comes from the superclass's
                // handling of the item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                    }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                    }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                    }
                break;

            case R.id.share:
                {
                String msg = "";

                // With a service track, the text is "listening to" with the now-playing title
                // unless that is the no_track text, then the uri for remote items. Otherwise it is
                // the playlist's current track through describeTrack, and if both are empty it
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                    {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                        }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += item.uri;
                        }
                    }
                else
                    {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                        msg = describeTrack(playlist.getCurrentItem());
                        }
                    }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                changed = true;
                }
                break;
            }
        // true when this method handled the item; otherwise the superclass decides.
        return changed || super.onOptionsItemSelected(menuItem);
        }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. If the grant went through, the pending sound request moves on to
        // the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode,
                                              pendingTrackIndex);
                    }
                }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    /**
     * Remembers the sound type and track, then explains in a dialog why the system write-settings
     * permission is needed.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the system screen that grants write-settings access to this
                    // package; the answer arrives in onActivityResult with code 50.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    // Cancel, any other button and dismissing the dialog all drop the pending
                    // request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                      break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. requestCode is 1, 2 or 3 and is reused
     * as the runtime permission request code, so onRequestPermissionsResult knows which sound to
     * set.
     */
    private void requestRingtonePermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale dialog comes first and OK sends the system
            // request with the pending code; otherwise the system request is sent at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                      new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio150929.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio150929.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                }
            }
        else {
            // permission already granted, so set the sound now
            switch (requestCode) {
                // With the permission already held, the sound is set right away and the pending
                // state cleared; codes other than 1, 2 and 3 set nothing.
                case 1: // ringtone
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            }
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 set the ringtone, notification or alarm for the stored track when the
        // first result is a grant; an empty result array means the request was cancelled.
        switch (requestCode) {
            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;

            case 2: // notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;

            case 3: // alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        }

    private void showConfirmDialog(final String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
        }

    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // Setting a sound copies the track to external storage through SetRingtoneService, so
        // without mounted storage a toast names the sound type and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
            }

        if (playlist != null) {
            final AudioItem selectedItem = (playlist.isValidIndex(index))
                                                ? playlist.getItem(index)
                                                : null;
            if (selectedItem != null) {
                // Live streams have no file to copy, so they are refused with a toast.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                   getRingtoneTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                    }

                // A ringtone is refused on devices with no phone radio; notification and alarm
                // sounds go ahead.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                else {
                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // RingtoneManager type; its result comes back as the RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    }
                }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three RingtoneManager types used here have names; any other type
                // throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

    /**
     * Builds share text as the title, then album, artist and year in brackets, then the uri for
     * remote items, all inside the listening_to string. For example, title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". With no title it uses the uri, and a
     * null item gives the listening_to string around "".
     */
    private String describeTrack(final AudioItem item) {
        String msg = "";

        if (item != null)
            {
            msg = item.title;
            if (msg != null && msg.length() > 0)
                {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                    {
                    msg = msg + " (";

                    if (hasAlbum)
                        {
                        msg += album;
                        if (hasArtist)
                            {
                            msg += ", " + artist;
                            if (hasYear)
                                {
                                msg += ", " + year;
                                }
                            }
                        else if (hasYear)
                            {
                            msg += ", " + year;
                            }
                        }
                    else if (hasArtist)
                        {
                        msg += artist;
                        if (hasYear)
                            {
                            msg += ", " + year;
                            }
                        }
                    else if (hasYear)
                        {
                        msg += year;
                        }

                    msg += ")";
                    }

                if (item.isRemote())
                    {
                    if (msg.length() > 0) msg += " ";
                    msg += item.uri;
                    }
                }
            else
                {
                msg = item.uri;
                if (msg == null || msg.length() == 0)
                    {
                    msg = "";
                    }
                }
            }

        return getString(R.string.listening_to, msg);
        }

    private boolean hasTelephony() {
      // Counts as available unless the TelephonyManager reports PHONE_TYPE_NONE; no
      // TelephonyManager at all also counts as available.
      boolean telephonyAvailable = true;
          TelephonyManager tManager =
                  (TelephonyManager)
                          getSystemService(Context.TELEPHONY_SERVICE);
          if (tManager != null) {
              int radioState = tManager.getPhoneType();
              switch (radioState) {
                  case TelephonyManager.PHONE_TYPE_NONE:
                      // no telephony, so we can't make calls
                      telephonyAvailable = false;
                      break;
              }
          }
      return telephonyAvailable;
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) writing system settings needs a runtime grant checked with
        // Settings.System.canWrite; earlier versions allow it when installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
            }
        else {
            return true;
            }
        }

    private void startPlaylistLoad(final long expirationDelayMillisecs) {
        // Asks the manager to load the saved playlist file, accepting a file no older than the
        // given age; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio150929.PlaylistManager.action.LOAD",
                null, this, Audio150929_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio150929_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDelayMillisecs);
        startService(intent);
        }

    private boolean isCurrentTrackPlaying()
        {
        // True whenever the bound service's playlist matches this screen's, whether it is playing,
        // paused or stopped; false with no service or no playlist.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
        }

    /**
     * volatile because lookup tasks compare against it off the UI thread; isNewHtml treats a value
     * equal to it as already seen.
     */
    volatile String lastBadHtml;

    /**
     * The item whose track info is being fetched, non-null only while a lookup runs, and the task
     * doing it. Both are cleared when the result arrives, the progress dialog is cancelled, or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    boolean showingTrackInfo;

    /**
     * The texts shown in the track info dialog. They are saved across rotation and read by
     * onPrepareDialog for dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private TrackInfoTask lookupTask;

    private View trackInfoView;

    private boolean isNewHtml(String html) {
        // A null value is never new; anything else is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
        }

    private void showTrackInfo(final AudioItem bestMatch, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingItem = null;

        // The dialog work goes through the UI handler, so the result can arrive from a lookup
        // task's callback. It removes the progress dialog 3, fills the fields and shows dialog 2.
        Handler handler = this.handler;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                Audio150929.this.removeDialog(3);

                // With no stream info the dialog shows only the item title. Otherwise the song
                // title follows the item title after a blank line, as in "Radio X", empty line,
                // "Track", and the stream section lists online status, listener counts and bitrate
                // on separate lines.
                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                    trackInfoTitle = bestMatch.title;
                    trackInfoShoutcast = "";
                }
                else {
                    final String sep = System.getProperty("line.separator");
                    trackInfoTitle = trackInfo.getSongTitle().length() > 0
                            ? bestMatch.title + sep + sep + trackInfo.getSongTitle()
                            : bestMatch.title;
                    trackInfoShoutcast = getString(trackInfo.status != 0
                               ? R.string.metadata_status_online
                               : R.string.metadata_status_offline)
                            + sep +
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + sep +
                            getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners)
                            + sep +
                            getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners)
                            + sep +
                            getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                }

                // Album, artist and year are always blank here, so onPrepareDialog hides those
                // sections; the description comes from the playlist item.
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoDescription = bestMatch.description;

                Audio150929.this.trackInfoScrollY = 0;

                Audio150929.this.showingTrackInfo = true;
                Audio150929.this.showDialog(2);

                Audio150929.this.isNewHtml(bestMatch.uri);
            }
        });
    }

    // The split-out track info helpers (Audio150929StreamResultListener,
    // Audio150929TrackMetadataListener, Audio150929ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio150929 activity, AudioItem bestMatch, TrackInfo trackInfo) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (trackInfo == null) {
            endTrackInfoLookup(activity);
            new Audio150929TrackInfoErrorRunnable(activity).run();
            }
        else {
            // Any non-null result, even one with no song title, goes to the dialog.
            activity.showTrackInfo(bestMatch, trackInfo);
            }
        }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio150929 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
        }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio150929 activity) {
        activity.trackInfoScrollY = 0;
        }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio150929 activity) {
        }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
        {
        // SEQUENTIAL restores the normal shuffle icon tinted with iconColor; SHUFFLE keeps the
        // current icon tinted with accentColor.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            {
            int color = iconColor;
            switch (mode)
                {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
        {
        // The activity's playlist is reordered on entering SHUFFLE. The service's playlist gets
        // the mode too, and is shuffled as well only when its order is not already the same as the
        // activity's, which covers both being the same object.
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                }
            }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;
        if (current != null)
            {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !current.hasSameOrder(playlist))) {
                current.shuffle();
                }
            }

        updateShuffleIndicator(mode);

        // Shuffle mode is kept in the shared "PLAYLIST_MODE" preference; commit writes it
        // synchronously so the next getShuffleMode reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
                }
            }

        if (msg != null && msg.length() > 0)
            {
            showToast(msg);
            }
        }

    private Playlist.ShuffleMode getShuffleMode()
        {
        // The preference wins. loadShuffleMode returns null only when there are no preferences,
        // and otherwise defaults to SEQUENTIAL, so the playlist and service values are used only
        // when getPrefs gives null.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null)
            {
            result = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null
                        ? audioService.getShuffleMode()
                        : Playlist.ShuffleMode.SEQUENTIAL;
            }
        return result;
        }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
        {
        // OFF shows the plain repeat icon tinted with iconColor. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both tinted in the end with accentColor by the
        // setColorFilter after the switch.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            {
            int color = iconColor;
            switch (mode)
                {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Unlike shuffle, the service is told the mode through its own setter; the activity's
     * playlist, the indicator and the "REPEAT_MODE" preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
            }

        if (playlist != null) {
            playlist.repeatMode = mode;
            }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
                }
            }

        if (msg != null && msg.length() > 0)
            {
            showToast(msg);
            }
        }

    private Playlist.RepeatMode getRepeatMode()
        {
        // As with shuffle, the stored preference decides whenever preferences exist, with OFF as
        // its default.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null)
            {
            result = playlist != null
                    ? playlist.repeatMode
                    : audioService != null
                        ? audioService.getRepeatMode()
                        : Playlist.RepeatMode.OFF;
            }
        return result;
        }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        }

    private Playlist.ShuffleMode loadShuffleMode()
        {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        }

    private ServiceConnection playlistConnection = new ServiceConnection ()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
            {
            // The binder is a ServiceBinder whose serviceRef gives the AudioService instance.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackViews();

            // Restarts the paused blink, because a paused service was not blinking while the
            // activity was away.
            if (audioService != null &&
                    isCurrentTrackPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                    }
                }

            if (playlist != null && audioService != null)
                {
                Playlist playing = audioService.getPlaylist();
                // An empty or missing service playlist receives this screen's list without
                // starting playback. A matching one replaces this screen's list, so both share the
                // same object and current index; a different playlist is left alone.
                if (playing == null || playing.size() == 0)
                    { // give the audio service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    }
                else
                    {
                    if (playlist.matches(playing))
                        { // continue with the audio service's playlist
                        playlist = playing;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio150929.this.recyclerView.getAdapter();
                        if (adapter != null) {
                          adapter.setPlaylist(playing);
                          }
                        }
                    }

                // Autoplay is used up by whichever runs first with both a playlist and a service:
                // this callback or refreshAdapter. An explicit AutoPlayTrack from the launching
                // intent takes priority over starting at track 0. As in refreshAdapter, it starts
                // only when the service is stopped, or paused on another playlist.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                    {
                    if (canAutoPlay)
                        {
                        playTrackAt(autoPlayTrack);
                        }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    }
                else if (autoPlayPending)
                    {
                    if (canAutoPlay)
                        {
                        playTrackAt(0);
                        }
                    autoPlayPending = false;
                    }
                }

            // The indicators are refreshed now that the service can supply modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
            {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
            }
        };

    /**
     * Sets the playlist's current index, then, if the adapter has an item at that index and the
     * service is known, hands the playlist to the service and sends its play action with
     * TRACK_INDEX. The title view is looked up again on its next use.
     */
    private void playTrackAt(int index)
        {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
            }

        PlaylistAdapter adapter = (PlaylistAdapter)Audio150929.this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            // If the service connection is not up yet, the play intent is also used to bind, so
            // playlistConnection finishes the setup; otherwise the views are refreshed at once.
            if (!serviceBound)
            {
            bindRequested = true;
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else
            {
            updatePlaybackViews();
            }
            }
        }

    private ServiceConnection cacheConnection = new ServiceConnection ()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
            {
            // Once connected, the cache switches to "audio_cache.dat" and merges in this screen's
            // own "Audio150929_cache.dat" records.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio150929_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
            {
            cacheBound = false;
            lookupTask = null;
            }
        };

    /**
     * Background check that brings cache records in line with the files on storage and with what
     * the service is playing. The activity field must be set before execute, and the result is a
     * Boolean telling whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
        {
        Audio150929 activity;

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final Object doInBackground(Object[] params)
            {
            boolean adapterDirty = false;
            // Needs both a playlist and the cache service; the storage and network state are read
            // once for the whole pass.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean hasSdCard = NetworkState.isStorageAvailable();
                final boolean hasNetwork = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service plays another playlist, playingTrack is the empty item, so
                    // no row counts as the one playing.
                    final boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem playingTrack = playlistsMatch
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();

                    final int cnt = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem pod = activity.playlist.getItem(i);
                        if (pod != null) {
                            final String id = pod.uri;
                            final boolean isPlayingItem = pod.isSameAs(playingTrack);

                            if (activity.cacheService.hasItem(id)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                                // A record marked downloaded whose file is gone, or that cannot be
                                // checked without storage, has its downloaded flag cleared.
                                if (cacheItem.downloaded) {
                                    boolean present = false;
                                    if (hasSdCard &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath =
                                                activity.cacheService.getCachedPath(cacheItem.fileName);
                                        final File cachedFile = new File(cachedPath);
                                        if (cachedFile.exists()) {
                                            present = true;
                                            }
                                        }

                                    if (!present) {
                                        activity.cacheService.setItemFlag(id, false);
                                        adapterDirty = true;
                                        }
                                    }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = false;
                                    if (hasSdCard &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath =
                                                activity.cacheService.getCachedPath(cacheItem.fileName);
                                        final File cachedFile = new File(cachedPath);
                                        if (cachedFile.exists()) {
                                            present = true;
                                            }
                                        }

                                    if (present) {
                                        activity.cacheService.setItemFlag(id, true);
                                        }
                                    else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                        }
                                    adapterDirty = true;
                                    }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are sent again only with a network, and never
                                // for live streams or items that cannot be downloaded.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (pod.isDownloadable()) {
                                        if (!pod.type.isLiveStream()) {
                                            activity.cacheService.requestDownload(pod.uri);
                                            }
                                        }
                                    }

                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playlistsMatch || !isPlayingItem) {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                        adapterDirty = true;
                                        }
                                    }
                                }

                            // The service's current track is marked STREAMING or PLAYING by how
                            // the service plays it, or PAUSED when paused.
                            if (playlistsMatch && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                        }
                                    else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                        }
                                    adapterDirty = true;
                                    }

                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                    adapterDirty = true;
                                    }
                                }
                            }
                    }
                }
                else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    final int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); ++i) {
                        AudioItem pod = activity.playlist.getItem(i);
                        if (pod != null) {
                            final String id = pod.uri;

                            if (activity.cacheService.hasItem(id)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(id);
                                if (cacheItem.downloaded) {
                                    boolean present = false;
                                    if (hasSdCard &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath =
                                                activity.cacheService.getCachedPath(cacheItem.fileName);
                                        final File cachedFile = new File(cachedPath);
                                        if (cachedFile.exists()) {
                                            present = true;
                                            }
                                        }

                                    if (!present) {
                                        activity.cacheService.setItemFlag(id, false);
                                        adapterDirty = true;
                                        }
                                    }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = false;
                                    if (hasSdCard &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath =
                                                activity.cacheService.getCachedPath(cacheItem.fileName);
                                        final File cachedFile = new File(cachedPath);
                                        if (cachedFile.exists()) {
                                            present = true;
                                            }
                                        }

                                    if (present) {
                                        activity.cacheService.setItemFlag(id, true);
                                        }
                                    else {
                                        activity.cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                        }
                                    adapterDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null) {
                final AudioCacheService cacheSvc = activity.cacheService;
                }

            return adapterDirty;
            }

        @Override
        protected final void onPostExecute(Object object)
            {
            boolean adapterDirty = (Boolean) (object);
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list still exists.
            if (!isCancelled() && adapterDirty && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
            }

        // The adapter is created on the first call with this activity as click and context menu
        // listener; later calls only swap the playlist inside it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio150929));
            }
        else
            {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                }
            }

        restoreListIndex();

        // Same autoplay rule as onServiceConnected: the track starts only when the service is
        // stopped, or paused on another playlist, and the request is used up either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0)
                {
                final boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    {
                    playTrackAt(autoPlayTrack);
                    }

                autoPlayTrack = -1;
                autoPlayPending = false;
                }
            else if (autoPlayPending)
                {
                final boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    {
                    playTrackAt(0);
                    }

                autoPlayPending = false;
                }
            }
        }

    private void restoreListIndex()
        {
        // The activity's own preferences, not the shared file from getPrefs; a missing "listIndex"
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (Audio150929.this.layoutManager != null) {
                final LinearLayoutManager lm = Audio150929.this.layoutManager;
                lm.scrollToPosition(index);
            }
        }
        }

    private void saveListIndex()
        {
        if (Audio150929.this.layoutManager != null) {

            final LinearLayoutManager lm = Audio150929.this.layoutManager;
            // Returns NO_POSITION when no row is fully visible, which is stored as 0.
            // playlist.playerState must be non-null because its name is stored.
            int index = lm.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
                }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The current track index is stored with the player state; -1 is stored when
                    // nothing is selected.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }

                    editor.commit();
                    }
                }
            }
        }

    private SharedPreferences getPrefs()
        {
        // One shared preferences file holds the shuffle and repeat modes, so the choices are the
        // same wherever this file is used.
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity",
                MODE_PRIVATE);
        }

    private void savePlaylist() {
        final Intent intent = new Intent("com.seltatix.indiafmradios.Audio150929.PlaylistManager.action.SAVE",
                null, this, Audio150929_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio150929_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so it is set
        // before the service starts.
        Audio150929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    private void expandPlaylist()
        {
        final Intent intent = new Intent("com.seltatix.indiafmradios.Audio150929.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio150929_PlaylistManager.class);

        // A playlist with no tracks carrying only id, modes and owner is given to the manager,
        // which fills it from the four resource arrays passed as extras.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio150929/playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio150929_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150929_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150929_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio150929_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150929_track_types);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio150929_playlist.json");
        // The manager saves after expanding, and its PLAYLIST_EXPANDED broadcast hands the result
        // back; progress shows on the refresh item until then.
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshMenu();
        }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
        {
        // -1 means the swatch has no primary color, so the control bar background is left as it
        // is.
        if (primaryColor != -1)
            {
            toolbarColor = primaryColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
                }
            }
        applyThemeColors(accentColor);
        }

    private void applyThemeColors(int accent) {
        // -1 means no accent was given, so the toolbar theme's text color is used, or the current
        // accentColor is kept if the theme attribute is not set.
        if (accent == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                }
            }
        else {
            accentColor = accent;
            }

        // The indicators use the theme's secondary color derived from the accent, or the accent
        // itself when there is no toolbar theme.
        iconColor = accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
            }

        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
            }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
            }

        control = (ImageView)findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        control = (ImageView)findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
            }
        }

    private void stopBlinking() {
        // The time view is made visible when blinking stops, so it does not stay hidden at
        // whatever point the blink left it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    private void showRefreshMenu() {
        boolean waiting = true;

        // Without a menu item yet, progressWhenReady stays true so onCreateOptionsMenu shows the
        // progress once the menu exists.
        final MenuItem rm = (refreshItem != null) ? refreshItem : null;
        if (rm != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(rm);
            waiting = false;
            }

        progressWhenReady = waiting;
        }

    private void hideRefreshMenu() {
        final MenuItem rm = (refreshItem != null) ? refreshItem : null;
        if (rm != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(rm);
            }

        progressWhenReady = false;
        }

    private final Handler handler = new Handler();
    /**
     * Each tick sets the current time to the blinkVisible state and then flips it, so the time
     * alternates between shown and hidden while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                          (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
                }
            }
        });

    private boolean blinkVisible = false;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
            }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
            }
        }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
            }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
            }
        }

    private void setTrackTitle(String text)
        {
        // The text is stored even when no title view exists yet, so it can be saved and compared
        // with the no_track string.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
            }
        if (titleView != null) {
            titleView.setText(text);
            }
        }

    private Runnable progressUpdater = new Runnable ()
        {
        @Override
        public void run()
            {
            // Updates the seek bar and current time from the service once and schedules itself
            // again after 1000 ms only while the service is playing, so it stops by itself on
            // pause or stop. A position of -1 shows "0:00".
            if (audioService != null)
                {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    private void updatePlaybackViews()
        {
        // The seek bar is looked up afresh because onStop clears the cached one; without a seek
        // bar none of the playback views are updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only while the service holds this screen's playlist; otherwise
            // everything is reset to the stopped "no track" state.
            if (audioService != null && isCurrentTrackPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text is shown only when no title is cached or the title reads
                // no_track, so an error or status already on show is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                    }

                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                    }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    }

                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTimeText(TimeFormatter.format(time));
                    }
                else {
                    setTotalTimeText("0:00");
                    }

                // Starts the 1000 ms progress ticks only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            else {
                seekBar.setProgress(0);
                }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this playlist; the
                    // time label always follows the drag.
                    if (fromUser && audioService != null) {
                        if (isCurrentTrackPlaying()) {
                            audioService.seekTo(progress);
                            }

                        setCurrentTimeText(TimeFormatter.format(progress));
                        }
                }
                });

            updatePlayPauseButtons(audioService.isPlaying());
            }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            {
            final RecyclerView list = Audio150929.this.recyclerView;
            final RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                }
            }
            }
        }
        }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service's playlist is this screen's; otherwise
        // play is shown.
        final boolean show = playing  && isCurrentTrackPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
            }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
                }
            else {
                playButton.setVisibility(View.VISIBLE);
                }
            }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
                }
            else {
                pauseButton.setVisibility(View.GONE);
                }
            }
        }

    @Override
    public void onClick(View view)
        {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service and plays its current
                        // index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        final int curTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", curTrack);
                        intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        {
                            {
                            final String eventName = getEventName();
                            final String activityTitle = getActivityTitleForAnalytics();

                            Analytics.logEvent("Audio", "Play", "Audio150929");
                            }
                            }
                        }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    break;

                case R.id.next:
                    // With the service on this playlist, next and previous go to the service;
                    // otherwise only the selection in the list moves and rows are redrawn, with
                    // nothing played.
                    if (isCurrentTrackPlaying()) {
                        // advance to next track
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL); // next track
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                }
                            }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    break;

                case R.id.prev:
                    if (isCurrentTrackPlaying()) {
                        // go back to previous track
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                    else {
                        if (playlist != null) {
                            playlist.previous(); // prev track
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                }
                            }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    break;

                case R.id.indicator_shuffle:
                    // The indicator flips between SEQUENTIAL and SHUFFLE, and the toast says which
                    // is on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        }
                    break;

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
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
                    break;
                }
            }
        }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace the text instead of queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
            if (toast != null) {
                toast.setText(message);
                toast.show();
                }
            }
        }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it, and OK or cancel marks the dialog as closed.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio150929.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio150929.this.showingTrackInfo = false;
                            }
                        })
                    .create();
                }
                break;

            // Dialog 3 is the progress shown during a track info lookup; cancelling it stops the
            // task, clears the pending item and removes the dialog so it is rebuilt next time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            }
                        }
                    };
                progressDialog.setOnCancelListener(cancelListener);
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
            }
        return dialog;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
            {
            // Dialog 2 is filled only while track info is meant to be shown; each section with an
            // empty or null value has its heading, divider and text hidden.
            if (!showingTrackInfo || trackInfoView == null)
                {
                return;
                }

            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
                }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                    }
                }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
                }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                    }
                }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                    }
                }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                    }
                }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                    }
                }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                    }
                }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                    }
                }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable so the text has been
                    // laid out before scrolling.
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                    }
                }

            return;
            }
        else if (id == 3)
            {
            // Preparing dialog 3 starts the lookup for pendingItem; with no item the dialog is
            // removed again through the handler.
            final AudioItem bestMatch = pendingItem;
            if (bestMatch == null)
                {
                Handler handler = this.handler;
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio150929.this.removeDialog(3);
                        }
                    });
                return;
                }
            else if (bestMatch.type.isLiveStream()) {
                // A live stream is fetched only when its uri is new by isNewHtml. Otherwise the
                // dialog opens right away with empty stream info, showing just the title and
                // description.
                final boolean parseHtml = isNewHtml(bestMatch.uri);
                if (parseHtml) {
                    pendingItem = bestMatch;
                    final StreamInfoTask2.ResultListener listener = new Audio150929StreamResultListener(this, bestMatch);

                    metadataTask = new StreamInfoTask2(listener);
                    metadataTask.execute(new String[] { bestMatch.uri });
                    }
                else {
                    showTrackInfo(bestMatch, TrackInfo.empty());
                    }
                }
            else // not a live stream
                {
                pendingItem = bestMatch;

                final TrackInfoListener listener = new Audio150929TrackMetadataListener(this, bestMatch);

                // Assets are read through a file descriptor, with the playlist folder prefixed
                // when set. If the asset cannot be opened, the lookup state is cleared and the
                // progress dialog removed; other items are read as streams.
                if (bestMatch.isAsset()) {
                    metadataTask = new AssetInfoTask(listener);

                    try {
                        String fileName = bestMatch.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                            }

                        final AssetFileDescriptor afd = getAssets().openFd(fileName);
                        metadataTask.execute(new AssetFileDescriptor[] { afd });
                        }
                    catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        Handler handler = this.handler;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio150929.this.removeDialog(3);
                                }
                            });

                        return;
                        }
                    }
                else { // stream
                    metadataTask = new StreamInfoTask(listener);
                    metadataTask.execute(new String[] { bestMatch.uri });
                    }
                }
            }
        }
    }
