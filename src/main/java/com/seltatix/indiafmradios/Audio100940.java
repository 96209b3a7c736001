/*
 * Playlist screen for a fixed set of tracks defined in resource arrays, with player controls, a
 * context menu for each track and a track-info dialog. onCreate either builds the list directly or
 * asks the playlist manager to load or expand it. onStart binds the player and cache services and
 * registers three local receivers, and onStop saves the list, cancels the cache pass and undoes
 * those bindings and registrations. The player connection, the receivers and refreshList share the
 * playlist, audioService and auto-play fields, and most control updates first check
 * isCurrentPlaylistPlaying. Track info goes from a context entry through pendingItem and the
 * progress dialog's prepare step into a task; showTrackInfo fills the trackInfo fields that
 * onPrepareDialog copies into the info dialog. Ringtone actions chain write-settings access,
 * storage permission and SetRingtoneService, carrying the request across system dialogs in
 * pendingPermissionCode and pendingTrackIndex.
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
import android.os.Parcelable;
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

import com.seltatix.indiafmradios.CacheItem.CacheState;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one fixed playlist. It binds to AudioService for playback and to AudioCacheService
 * for offline copies, and follows both through local broadcasts. The list comes either from
 * resource arrays or from Audio100940_PlaylistManager, which loads or expands it off screen and
 * reports back by broadcast.
 */
public class Audio100940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * Static, so one reachability helper is shared by every instance of this screen;
     * isParentReachable is its only user in this class.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Path given to every PlaylistExpander built here. It has to stay the same for the list that
     * is built directly and the one built for expansion.
     */
    private static final String PLAYLIST_PATH = "Audio100940/playlist_43";
    /**
     * JSON file the playlist manager loads from and saves to. Load, expand, save and the
     * background-download reload intent all use the same name.
     */
    private static final String PLAYLIST_JSON_FILE = "Audio100940_playlist.json";

    /**
     * Shared cache index that AudioCacheService loads first.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Older per-screen cache file. Its entries are imported after the shared file has loaded.
     */
    private static final String OLD_CACHE_FILENAME = "Audio100940_cache.dat";

    /**
     * Keys in the shared player preferences. Each value is an enum constant's name, written by
     * setShuffleMode or setRepeatMode and read back with valueOf. A renamed or removed constant
     * therefore makes the stored value fail on the next read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These values serve as the permission request codes and as pendingPermissionCode.
     * onRequestPermissionsResult maps them back to a ringtone type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Set in onCreate from the layout. playTrack, the service receiver, the Prev and Next
     * handlers, the reset-progress entry and updatePlayerUi call getAdapter on it without a null
     * check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each flag gates two things: adding its entry in onCreateItemContextMenu, and acting on that
	 * entry in onContextItemSelected. Share is the only one that starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    private boolean shareShown = true;

	/**
	 * This screen's list. A player connection can swap it for the service's instance, and a load
	 * or expansion can swap it for the manager's instance, so the rest of the class compares lists
	 * with matches rather than by reference.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe expandable tracks. Such a list is loaded and expanded
	 * through the manager, saved in onStop, and reloaded or expanded again in onRestart. The flag
	 * is saved across rotation, because a restored onCreate may skip recomputing it.
	 */
	private boolean playlistExpandable;

	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle. updatePlayerUi, the Stopped state and the now-playing
	 * broadcast compare it with the no_track string to decide whether the title may be replaced or
	 * blanked.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Content view inflated for DIALOG_TRACK_INFO in onCreateDialog. onPrepareDialog fills its
	 * sections, and onSaveInstanceState reads the scroll offset from its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track-info dialog. It is restored after rotation by posting
	 * scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * Whether the options menu keeps the refresh action. It is set for expandable lists and saved
	 * across rotation. A restored onCreate keeps the saved value while the manager is busy and
	 * does not recompute it.
	 */
	private boolean needRefresh;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startProgressWhenReady;
    /**
     * True while the track-info dialog is open. The dialog's OK button and its cancel clear it.
     * onPrepareDialog fills the views only while it is set, and onSaveInstanceState stores the
     * scroll offset only then.
     */
    boolean showingTrackInfo;

	/**
	 * -1 until onCreate looks the id up. Both share paths use it to name the app when they have
	 * nothing else to share.
	 */
	int appNameId = -1;
	/**
	 * Last toolbar colour that onToolbarSwatchReady applied to the control bar background.
	 */
	private int toolbarColor;

	/**
	 * Permission request and track waiting on a system dialog. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
    private AudioCacheService cacheService;
	/**
	 * Each receiver is non-null exactly while it is registered. onStart creates and registers it
	 * when the field is null, and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private LoadTask cacheHelper;
	/**
	 * Cache sync pass. onStop cancels and clears it, and CacheSyncTask.onPostExecute also ignores
	 * a cancelled pass.
	 */
	private CacheSyncTask cacheTask;

	private Toast toast = null;

	/**
	 * -1 is 0xFFFFFFFF, so the mask yields 0xDFFFFFFF: white with alpha 0xDF (223 of 255). This
	 * colour holds until applyToolbarColors assigns real ones.
	 */
	private int activeColor = -1 & 0xDFFFFFFF;
	private int inactiveColor = -1 & 0xDFFFFFFF;

	/**
	 * Set in onServiceConnected, and cleared in onServiceDisconnected and after unbinding in
	 * onStop. playTrack binds again whenever it finds this false.
	 */
	private boolean serviceBound = false;
    /**
     * Cache counterpart of serviceBound: onStart binds only while it is false, and onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * Guards against a second bindService call while the first connection is still on its way.
     */
    private boolean bindRequested = false;
	private boolean configChanging;
	/**
	 * Visibility that the next blink tick gives the current-time label; each tick applies it and
	 * then flips it.
	 */
	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	/**
	 * Track whose info is being fetched. It is saved as a Parcelable so a rotation during the
	 * fetch shows the dialog again.
	 */
	AudioItem pendingItem;

	/**
	 * Refresh action from the latest onCreateOptionsMenu, or null before the menu exists or when
	 * the list is not expandable. The spinner methods act on it only when it is non-null;
	 * otherwise startRefreshAnimation records the request for later.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Rotation of the default display as read in onCreate; it stays -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Text for the track-info dialog. showTrackInfo writes it, onSaveInstanceState and onCreate
	 * carry it across rotation, and onPrepareDialog hides any section whose field is null or
	 * empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it through
     * this field. It is cleared whenever a result arrives or the fetch is given up.
     */
    TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml, and restored from saved state under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra. -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch that did not come from a notification. The first track then plays
	 * once the service and the list are both ready.
	 */
	private boolean autoPlayPending;

    /**
     * Runs once the player binds. It lines up this screen's list with the service's list, then
     * performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // The service comes from the binder's serviceRef. audioService is checked for null before
        // each use below, and updatePlayerUi checks it as well.
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are updated before the lists are reconciled, so at first they reflect
            // whatever list the service held when it bound. Adopting or handing over a list below
            // does not redraw them again, apart from the two indicators at the end.
            updatePlayerUi();

            // Paused playback of this list shows as a blinking time label. The Paused broadcast
            // may have been sent before this screen was listening.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null) blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // The service already holds this list. Adopting the service's instance means
                    // current index and state are shared, not copied.
                    if (playlist.matches(serviceList))
                    {
                    	playlist = serviceList;
                        // startIndex 0 and setPlayOnStart(false) go with each hand-off of a list
                        // to the service in this callback, whether the service's list is adopted
                        // or this screen's list is given to it.
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                        	adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // A service with no list, or an empty one, takes this screen's list. A
                    // non-empty service list that does not match is left in place, and this screen
                    // keeps its own instance.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }

                // An explicit track from the intent takes precedence over the default first track.
                // Both flags are cleared so a later reconnect does not start playback again. As in
                // refreshList, playback starts only when the service is stopped, or paused on
                // another list.
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // Example: while another screen's list is playing, isStopped and isPaused are both
                // false, so mayPlay is false and the pending track is dropped without playing. A
                // service paused on that other list gives true, so this screen's track starts.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                	if (autoPlayPending)
                	{
                    	if (mayPlay)
                    	{
                    		playTrack(0);
                    	}
                    	autoPlayPending = false;
                	}
                }
            }

            // Indicators are redrawn because the resolved modes can now fall back to the service's
            // values.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        // Only the flag changes here; audioService keeps its reference until onDestroy clears it.
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // cacheService stays set after a disconnect and only cacheBound is cleared.
            // CacheSyncTask therefore checks the field itself for null, not the flag.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Order matters: the current cache file loads first, then entries from the old file
            // are merged in.
            cacheService.setCurrentFilename(CACHE_FILENAME);
            cacheService.loadAndMerge(OLD_CACHE_FILENAME);
        }

        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The helper depends on the bound cache service, so it is dropped along with it.
            cacheHelper = null;
        }
    };

    /**
     * Brings cache entries into line with the files on disk and with the player's state, off the
     * UI thread. The result is a Boolean that is true when any entry changed. The activity field
     * must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        /**
         * Owning screen. The pass reads playlist, cacheService and audioService through it from
         * the background thread.
         */
        Audio100940 activity;

        /**
         * Walks this screen's list once. With a player bound it also settles playing states;
         * without one it only settles the downloaded flags. The returned flag tells onPostExecute
         * whether any row needs a redraw.
         */
        protected final Object doInBackground(Object[] objArr)
        {
            String str;
            CacheItem item;
            boolean anyChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both network answers are read once per pass, so every row is judged by the same
                // values even if connectivity changes during the loop.
                boolean haveNetworkAccess = NetworkState.isConnected();
                boolean networkEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                	// Only this screen's list can have a current track. For any other list, an
                	// empty item is compared, so no row matches.
                	boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked for every row, so onStop can end a long pass early.
                    // Rows already processed keep their changes in the cache service.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null)
                        {
                            str = item2.uri;
                            boolean thisPlaying = item2.isSameAs(currentItem);

                            // A track without a cache entry skips the flag and state checks. If it
                            // is the current track, it can still get a live state in the block
                            // after this one.
                            if (activity.cacheService.hasItem(str))
                            {
                                item = activity.cacheService.getCacheItem(str);
                                // Example: an entry marked downloaded whose file is gone, or any
                                // downloaded entry while the device is offline, has its flag
                                // cleared, and the pass counts as changed.
                                if (item.downloaded)
                                {
                                    // An entry keeps its downloaded flag only while the device
                                    // reports a connection and the cached file exists under
                                    // getCachedPath. Otherwise the flag is cleared.
                                    if (!(haveNetworkAccess && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists()))
                                    {
                                        activity.cacheService.setItemFlag(str, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (item.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is settled here. The
                                    // flag is set when the file is found, otherwise the state
                                    // returns to NONE, and the pass counts as changed either way.
                                    if ((haveNetworkAccess && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists()))
                                    {
                                        activity.cacheService.setItemFlag(str, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(str, CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                // This reads the entry fetched before the updates above, so the
                                // checks below see the state from before this pass.
                                CacheState status = item.state;
                                // Queued downloads are requested again only when downloading is
                                // allowed. Live streams are never requested.
                                if (networkEnabled && status == CacheState.QUEUED)
                                {
                                    // Downloadability and the live-stream check come from the
                                    // playlist item, not from the cache entry.
                                    if (item2.isDownloadable() && !item2.type.isLiveStream())
                                    {
                                        // This runs on every pass while the entry stays QUEUED, so
                                        // each pass with downloading allowed repeats the request.
                                        activity.cacheService.requestDownload(item2.uri);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current is demoted to STOPPED.
                                    if (!playlistPlaying || !thisPlaying)
                                    {
                                        activity.cacheService.setItemStatus(str, CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current track takes its live state from the player. When the
                            // player is neither playing nor paused, the entry is left unchanged.
                            if (playlistPlaying && thisPlaying)
                            {
                                AudioCacheService service;
                                CacheState newStatus;
                                // isPlaying is tested before isPaused. Example: a playing stream
                                // becomes STREAMING, local playback becomes PLAYING, and a paused
                                // track becomes PAUSED.
                                if (activity.audioService.isPlaying())
                                {
                                    boolean streaming = activity.audioService.isStreaming();
                                    service = activity.cacheService;
                                    newStatus = streaming ? CacheState.STREAMING : CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    service = activity.cacheService;
                                    newStatus = CacheState.PAUSED;
                                }
                                else
                                {
                                    // The continue skips the write below, so a player that is
                                    // neither playing nor paused leaves both the entry and
                                    // anyChanged as they were.
                                    continue;
                                }

                                service.setItemStatus(str, newStatus);
                                anyChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the downloaded flag and a DOWNLOADED state without
                    // the flag are settled. Queued downloads and playing states are left alone
                    // until a pass runs with the player bound.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null)
                        {
                            str = item2.uri;

                            if (activity.cacheService.hasItem(str))
                            {
                                item = activity.cacheService.getCacheItem(str);
                                if (item.downloaded)
                                {
                                    if (haveNetworkAccess && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists())
                                    {
                                        // A downloaded entry whose file is present while online is
                                        // skipped without counting as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(str, false);
                                }
                                else
                                {
                                    if (item.state != CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (haveNetworkAccess && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists())
                                    {
                                        activity.cacheService.setItemFlag(str, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(str, CacheState.NONE);
                                    }
                                }
                                // Reached only after the flag or the state was actually written
                                // above.
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            	AudioCacheService service = activity.cacheService;
            }

            // Boxed to Boolean and cast back in onPostExecute.
            return anyChanged;
        }

        /**
         * Nothing is rolled back on cancel; cache changes made before the cancel stay in the
         * service.
         */
        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object res)
        {
            // doInBackground always returns a boxed boolean, so this cast and the unboxing below
            // do not fail.
            Boolean anyChanged = (Boolean) res;
            // Results from a cancelled pass (onStop cancels it) are not applied to the list.
            if (!isCancelled() && anyChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                // All rows are redrawn, because the pass does not record which ones changed.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Moves the seek bar once per second while playing. The runnable re-posts itself only while
	 * isPlaying() holds, so it stops once playback pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Read once per tick and used for both the bar and the label, so the two
					// agree.
					int seekPos = audioService.getPosition();

					// A position of -1 means unknown, so the label shows 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						String currentTime = TimeFormatter.format(seekPos);
						setCurrentTime(currentTime);
					}
					else
					{
						// Progress is set to -1 here. ProgressBar clamps values below its minimum,
						// so the bar shows its start, matching the 0:00 label.
						seekBar.setProgress(seekPos);
						String time = "0:00";
						setCurrentTime(time);
					}

					// The chain is posted through the seek bar and ends at the first tick that
					// finds the player not playing. updatePlayerUi posts it again when it sees
					// playback.
					if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Builds share text from one playlist item. For example, title "Song", album "A", year "2001"
	 * gives "Song (A, 2001)"; title "Song" with only artist "B" gives "Song (B)". Web links get
	 * their URI appended. An item without a title falls back to its URI, and a null item gives an
	 * empty status. The result is always wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Stays empty for a null item, or for one with neither a title nor a URI.
		String status = "";

		if (item != null)
		{
			String str = item.title;
			if (str != null && str.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// A field counts only when it is non-null and non-empty, so an empty album is
				// treated the same as a missing one.
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Example: no album, artist "B" and year "2001" gives "Song (B, 2001)"; a year
				// alone gives "Song (2001)"; none of the three gives just "Song".
				if (hasAlbum || hasArtist || hasYear)
				{
					status = str + " (";

					if (hasAlbum)
					{
						status += album;

						if (hasArtist)
						{
							status += ", " + artist;
						}

						if (hasYear)
						{
							status += ", " + year;
						}
					}
					else if (hasArtist)
					{
						status += artist;

						if (hasYear)
						{
							status += ", " + year;
						}
					}
					else if (hasYear)
					{
						status += year;
					}

					status += ")";
				}
				else
				{
					status = str;
				}

				// The link is added only for titled items; an untitled item already shows its URI
				// alone.
				if (item.isShareable())
				{
					if (status.length() > 0) status += " ";
					status += item.uri;
				}
			}
			else
			{
				str = item.uri;
				if (str != null && str.length() > 0)
				{
					status = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, status);
	}

    /**
     * Asks for storage permission, then starts the ringtone job. The type and track are stored
     * first because the answer arrives later in onRequestPermissionsResult, which reads
     * pendingTrackIndex. The request code equals the type.
     */
    private void setRingtoneWithPermission(final int type, int trackIndex)
    {
        // Both are stored before any check. Even when permission is already granted they are
        // written first and cleared at the end, so each call leaves a consistent pair.
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        // First check for the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale is shown before asking again. Declining or cancelling clears the pending
            // pair, so a later grant result finds nothing to resume.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // User clicked OK.
                                // The field is read when the user clicks, not the captured type.
                                // Both hold the same value unless another request replaced it in
                                // the meantime.
                                ActivityCompat.requestPermissions(Audio100940.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(text, listener, cancelListener);
            }
            else
            {
                // Without a rationale, the system prompt opens at once. Its answer reaches
                // onRequestPermissionsResult with the type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // Nothing starts yet. onRequestPermissionsResult starts the job after a grant and
            // clears the pending pair either way.
            return;
        }
        else
        {
            // We already have permission to write to external storage.
            switch (type)
            {
                // Only the three REQUEST_SET_* codes start a job. Any other value matches no case
                // and only clears the pending pair below.
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission was already granted and the job has started, so nothing is left pending.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Asks the playlist manager to load the saved JSON list. A saved file older than maxAgeMillis
	 * is handled by the manager. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
        // The intent names the manager class explicitly, and its action selects the load
        // operation. The file name and the age limit travel as extras.
        Intent serviceIntent = new Intent("com.seltatix.indiafmradios.Audio100940.PlaylistManager.action.LOAD", null, Audio100940.this, Audio100940_PlaylistManager.class);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        serviceIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
	}

	// The split-out track info helper TrackInfoReadyCallback reaches the activity's private steps
	// through these.
	// Ends the lookup.
	static void endTrackInfoLookup(Audio100940 activity)
	{
		// The task is dropped without being cancelled. These are the same two fields that
		// showTrackInfo clears.
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	// The filled dialog starts at its top.
	static void resetTrackInfoScroll(Audio100940 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	static void beforeShowingTrackInfo(Audio100940 activity)
	{
	}

	/**
	 * Receives the result of a track-info task. The task and pending item are cleared at once, so
	 * saved state stops recording a fetch in progress. The dialog work is posted to the handler,
	 * which belongs to the thread that built this activity.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		infoTask = null;
		pendingItem = null;

		Runnable r = new Runnable()
		{
			public void run()
			{
				// The progress dialog is removed first, and removeDialog also forgets its managed
				// state, so a rotation does not bring it back over the info dialog.
				removeDialog(DIALOG_IN_PROGRESS);

				// Null, or the TrackInfo.empty() instance compared by reference, means there is no
				// stream metadata. Only the item's own title is shown then.
				if (info != null && info != TrackInfo.empty())
				{
					// The platform line separator is used for every line break in the dialog text.
					String eoln = System.getProperty("line.separator");

					String titleDescription = "";
					// Example: item "Radio" with song "Track A" gives "Radio", two line
					// separators, then "Track A"; an empty song title leaves only "Radio".
					if (info.getSongTitle().length() > 0)
					{
						titleDescription = item.title + eoln + eoln + info.getSongTitle();
					}
					else
					{
						titleDescription = item.title;
					}
					trackInfoTitle = titleDescription;

					String shoutcast = "";
					// A non-zero streamStatus counts as online.
					shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln;
					// The listener counts and the bitrate are formatted into the resource strings.
					// Every line except the last ends with the line separator.
					shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eoln;
					shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eoln;
					shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eoln;
					shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					trackInfoShoutcast = shoutcast;
				}
				else
				{
					trackInfoTitle = item.title;

					trackInfoShoutcast = "";
				}

				// Artist, album and year are always blank here, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				String description = item.description;

				// The description always comes from the item, and the scroll starts at 0 whatever
				// offset was saved before.
				trackInfoDescription = description;
				trackInfoScrollY = 0;

				// The flag is set before showDialog, and onPrepareDialog fills the views only
				// while it is set, so this first show is filled too.
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewBadHtml(item.uri);
			}
		};

		if (handler != null) handler.post(r);
	}

	/**
	 * The pause button shows only when the argument is true and the service holds this screen's
	 * list; otherwise play shows. Callers pass audioService.isPlaying() or a state-derived flag.
	 */
	private void updatePlayPauseVisibility(boolean isNotStreaming)
	{
		// Example: while another screen's list is playing the condition is true && false, so play
		// shows even though the player is running.
		boolean show = isNotStreaming && isCurrentPlaylistPlaying() ? true : false;

		// Each button is looked up only while its field is null; onCreate already attached the
		// click listeners.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateShuffleIcon(ShuffleMode mode)
	{
		int color = -1;
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			// SHUFFLE keeps the current drawable and only recolours it. The default branch covers
			// any other mode and returns early after setting the inactive colour.
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, then saves it as the
	 * preference. The preference overrides the lists' own modes in resolveShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// Only a switch to SHUFFLE calls shuffle; SEQUENTIAL just changes the mode field
				// on each list and keeps the current order.
				playlist.shuffle();
			}
		}

		// The service's list is read fresh here. After a connection adopted it, it may be the same
		// object as playlist, so both blocks then write the same list.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// When hasSameItems reports that the service list shares items with this list, the
				// service list is not shuffled a second time.
				boolean sharedItems = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sharedItems)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit() writes synchronously, so the next resolveShuffleMode call already sees
				// the new mode.
				editor.commit();
			}
		}

		// The menu entries pass null, so only the toolbar buttons show a toast.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode mode)
	{
		int color = -1;
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			// ONE_TRACK has its own drawable. OFF and ALL_TRACKS share the plain repeat drawable
			// and differ only in colour, inactive or active.
			switch (mode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				repeatView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and to this list, then saves it as the preference that
	 * resolveRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			// The service receives the mode through its setter, while this list's field is written
			// directly.
			audioService.setRepeatMode(mode);
		}

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	// Copies the service playlist state into the given list and hands the list to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Called after the manager hands over a new list object. Without a service or a list there
		// is nothing to sync.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// A service list other than the new list object is left alone unless it matches
				// the new list; in that case the current track is carried across.
				if (servicePlaylist != newPlaylist)
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						// Returning here also skips copying the player state and handing the list
						// to the service, so the service keeps its other list.
						return;
					}

					// Keep the list index. If the item is not valid
					// then look the current item up in the new list.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while the item at that index is the item
					// the service reports as current. Otherwise the item is looked up in the new
					// list, first as an object and then by URI.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null)
						{
							// indexOf looks for the same object first; indexOfUrl then finds a
							// different object with the same URI.
							currentIndex = newPlaylist.indexOf(audioServiceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUrl(audioServiceItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index not found in the new list (-1) leaves the new list's own current
					// index in place.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The player state is copied even when the service already holds this exact
				// object, so the list always carries the service's current state.
				newPlaylist.playerState = audioService.getState();
			}

			// The service is always given the new list here and restarts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles load, expand and error results from Audio100940_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before playlist is replaced below, because it compares
                // against the old list. A service with no list counts as the same.
                boolean sameAsServicePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    sameAsServicePlaylist = true;
                }

                // The modes are resolved before playlist is replaced. When preferences cannot be
                // opened, the fallback still reads the old list's modes.
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist nativeList;
                // The manager publishes the loaded list through a static getter, not through the
                // intent. A null result leaves the current list untouched.
                nativeList = Audio100940_PlaylistManager.getCurrentPlaylist();
                if (nativeList != null)
                {
                    playlist = nativeList;
                    // The saved preferences win over whatever modes the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshList, so the auto-play check in
                    // refreshList compares against the service's updated list.
                    syncServicePlaylist(playlist);

                    // refreshList swaps the adapter's list and restores the scroll saved by
                    // saveListState.
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // savePlaylistFile publishes the new list to the manager and starts a save to
                    // the same JSON file it was loaded from.
                    savePlaylistFile();
                    if (sameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // updatePlayerUi runs only after a load. The expanded branch below only swaps
                    // the list and redraws the indicators.
                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list is usable, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAsServicePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                {
                    sameAsServicePlaylist = true;
                }

                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist nativeList;
                nativeList = Audio100940_PlaylistManager.getCurrentPlaylist();
                if (nativeList != null)
                {
                    playlist = nativeList;
                    // Same steps as PLAYLIST_LOADED, but without saving. Expansion is started with
                    // SAVE_AFTER_EXPANDING set.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (sameAsServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no list to publish.
                stopRefreshAnimation();
            }
            else if ("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String sstatus = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (sstatus != null)
                {
                	// valueOf throws IllegalArgumentException for a name that is not a
                	// PlaylistStatus constant.
                	PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
                    switch (status)
                    {
                        // Only an expansion error has a visible effect: it stops the spinner
                        // started by expandPlaylist. Every other status is ignored.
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

	/**
	 * Follows the player's broadcasts. Everything is ignored while the service holds a different
	 * list, so another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) return;

			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
			{
				String stringState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stringState);
				switch (serviceState)
				{
				case Preparing:
					// Preparing shows the service's now-playing text and resets the bar and the
					// label to zero before playback starts.
					if (audioService != null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Passing true shows the pause button while the player is still preparing.
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Playing:
                    // updatePlayerUi sets the bar's range from the track's duration and restarts
                    // the once-per-second ticks.
                    updatePlayerUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseVisibility(false);
					// While paused, the current-time label blinks until a Playing, Preparing or
					// Stopped state arrives.
					if (blinkHelper != null) blinkHelper.start();
					break;

				case Stopped:
					// The bar is looked up again when the field is null, so Stopped resets it even
					// if no earlier update found it.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");

					updatePlayPauseVisibility(false);
					stopBlinking();

					// The title is blanked only when it is not already the "no track" text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// All rows are redrawn after every state change, including states that have no
				// case above.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra gives 0, which resets the bar and shows the formatted zero
					// position.
					int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows "no track". Non-empty text is still blanked while
				// the player is stopped, unless the title already reads "no track".
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// Set the title to blank because the player was stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it was. A present one replaces it until
				// the next title update.
				if (errorText != null) setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Both ringtone results arrive here but change nothing on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do nothing.
			}
			else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action))
			{
				// Do nothing.
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Do nothing.
        }
    }

	/**
	 * The same listener serves both buttons, so every listener passed in switches on the which
	 * argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons get the same listener. A back press or a tap outside calls cancelListener
		// instead of either button.
		new android.support.v7.app.AlertDialog.Builder(Audio100940.this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. When lastBadHtml is null, any
	 * non-null URL counts as new; a null URL never does.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean newHtml = false;
		
		if (url != null)
		{
			// Example: with lastBadHtml "x", the url "x" gives false and "y" gives true.
			if (!url.equals(lastBadHtml))
			{
				newHtml = true;
			}
		}

		return newHtml;
	}

	/**
	 * Hands one track to SetRingtoneService. In order, it stops when external storage is not
	 * mounted, when the index is invalid, when the item is a live stream, or when a ringtone is
	 * asked for on a device without a phone radio. Notification and alarm sounds skip that last
	 * check.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		// Storage is checked before the list, so an unmounted card is reported even for an invalid
		// index.
		if (!isExternalStorageMounted())
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(Audio100940.this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			// An invalid index leaves item null, which shows error_could_not_get_selected_item
			// rather than throwing.
			if (playlist.isValidIndex(trackIndex))
			{
				item = playlist.getItem(trackIndex);
			}
			if (item != null)
			{
				// Example: a live-stream item stops here with unable_to_set_live_stream, naming
				// the chosen sound type in the message.
				if (item.type.isLiveStream())
				{
					String typeName = getRingtoneTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(Audio100940.this, message, Toast.LENGTH_LONG).show();
					return;
				}

				if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Audio100940.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent serviceIntent = new Intent(Audio100940.this, SetRingtoneService.class);
				// The item travels as a Parcelable extra, the same type that onCreate restores
				// from saved state.
				serviceIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
				// The folder goes with the item because item URIs are relative to playlist.folder.
				serviceIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				// The type sent here is the RingtoneManager constant, not the REQUEST_SET_* code;
				// callers map one to the other before calling.
				serviceIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			}
			else
			{
				Toast.makeText(Audio100940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio100940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends the user to the system "modify settings" page for this package. The answer comes back
	 * in onActivityResult under ACTIVITY_REQUEST_CODE_WRITE_SETTINGS, which resumes the stored
	 * type and track.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		// Stored before the dialog, so onActivityResult can resume this exact request after the
		// settings page returns.
		pendingPermissionCode = type;
		pendingTrackIndex = trackIndex;

		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE: // User clicked OK.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings page for this app rather than the
					// general list.
					intent.setData(Uri.parse("package:" + "com.seltatix.indiafmradios"));
					// The result code is not used; onActivityResult asks canWriteSettings for the
					// actual answer.
					startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
					break;

				default:
					// Declining clears the pending pair, so neither onActivityResult nor
					// onRequestPermissionsResult finds anything to resume.
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(text, listener, cancelListener);
	}

	/**
	 * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Settings.System.canWrite exists only from API 23, so the call sits behind the
			// version check.
			canWrite = Settings.System.canWrite(Audio100940.this);
		}

		return canWrite;
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
		// Null or empty messages are dropped without creating or touching the toast.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colours the player controls. An accentColor of -1 means the toolbar theme's text colour is
	 * used. Inactive indicators get a dimmed copy of the active colour when a toolbar theme
	 * exists; otherwise both colours are equal. With -1 and no toolbar theme, activeColor keeps
	 * its earlier value.
	 */
	private void applyToolbarColors(int accentColor)
	{
		if (accentColor == -1)
		{
			// A zero id is treated as no toolbar theme.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				Context toolbarThemeContext = ThemeUtils.obtainTheme(this, toolbarThemeId);

				int textColor = ThemeUtils.getTextColor(toolbarThemeContext);
				activeColor = textColor;
			}
		}
		else
		{
			activeColor = accentColor;
		}

		inactiveColor = activeColor;

		final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			Context toolbarThemeContext = ThemeUtils.obtainTheme(this, toolbarThemeId);
			inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, activeColor);
		}

		// Play, pause, previous, next, the title and both time labels all take activeColor.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView v2 = (TextView) findViewById(R.id.track_title);
		if (v2 != null) v2.setTextColor(activeColor);

		v2 = (TextView) findViewById(R.id.time_current);
		if (v2 != null) v2.setTextColor(activeColor);

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		v = (ImageView) findViewById(R.id.next);
		if (v != null) v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start out inactive here. updateShuffleIcon and updateRepeatIcon
		// recolour them for the real modes.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) v.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) v.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		v2 = (TextView) findViewById(R.id.time_total);
		if (v2 != null) v2.setTextColor(activeColor);
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		int descId = R.string.ringtone;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			descId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			descId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			descId = R.string.alarm_sound;
			break;

		default:
			throw new java.lang.IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(descId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved only while a fetch is in progress. Managed dialogs are restored after rotation,
		// and the progress dialog's prepare step then starts the fetch again from this item.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		
		// The key is misspelled on purpose to match the read in onCreate. Both must change
		// together.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is stored only while the dialog shows. onCreate reads it with a
		// default of 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The offset is read from the live scroll view, so the field also picks up the
					// user's own scrolling.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		// The text fields are saved whether or not the dialog shows, so a dialog restored by the
		// framework gets its content back.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// A spinner requested before the menu existed survives rotation, so the new instance's
		// onCreateOptionsMenu can still start it.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// All saved state is read in onCreate, which runs before this method.
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		// Fetched first, because onStart and onStop register and unregister every receiver through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio100940_activity_title);

        // Inflate the music controls stub view.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
		{
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so later
            // findViewById(R.id.music_controls) finds the inflated view rather than the stub.
            musicControlsView.setInflatedId(View.NO_ID);
            View v = musicControlsView.inflate();
            // If inflation gives nothing, the stub is hidden and the button lookups below find no
            // buttons.
            if (v == null) musicControlsView.setVisibility(View.GONE);
        }

		// The stub has to be inflated first; the control buttons live in the inflated layout.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton iv = (ImageButton) findViewById(R.id.prev);
		if (iv != null) iv.setOnClickListener(this);
		iv = (ImageButton) findViewById(R.id.next);
		if (iv != null) iv.setOnClickListener(this);
		iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) iv.setOnClickListener(this);
		iv = (ImageButton) findViewById(R.id.indicator_repeat);
		if (iv != null) iv.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

        Intent intent = null;
        
        String last = null;
        Parcelable pparcel = null;
        boolean show = false;
        
        boolean gotRestoredSavedState = false;
        // A restored bundle takes precedence. The AutoPlayTrack and fromNotification extras are
        // read only when there is no bundle.
        if (savedInstanceState != null)
		{
        	gotRestoredSavedState = true;

        	show = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = show;
        	
        	last = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = last;
            
        	pparcel = savedInstanceState.getParcelable("GettingTrackInfo");
        	// A null parcel leaves pendingItem null, so no fetch restarts.
        	pendingItem = (AudioItem) pparcel;
        	
            String title = savedInstanceState.getString("TrackInfoTitle");
            String album = savedInstanceState.getString("TrackInfoAlbum");
            String artist = savedInstanceState.getString("TrackInfoArtist");
            String year = savedInstanceState.getString("TrackInfoYear");
            String shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            String description = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoTitle = title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = shoutcast;
            trackInfoDescription = description;
            
            // Defaults to 0 when no offset was saved, which is the case whenever the dialog was
            // closed at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored straight away so rotation does not flash "no track" before the
            // service binds.
            if (statusText != null)
            {
            	setTrackTitle(statusText);
            }
            
            boolean start = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            startProgressWhenReady = start;
            
            boolean refresh = savedInstanceState.getBoolean("NeedRefreshAction");
            needRefresh = refresh;

            boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }

		boolean fromCreate = false;
        intent = getIntent();
        if (intent != null && !gotRestoredSavedState)
		{
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	// fromCreate holds the fromNotification extra, false when it is absent; it only feeds
        	// autoPlayPending below.
        	fromCreate = intent.getBooleanExtra("fromNotification", false);
		}

		boolean showingOrGetting = show || pendingItem != null;

        // Auto-play of the first track happens only on a fresh launch that did not come from a
        // notification.
        autoPlayPending = !gotRestoredSavedState && !fromCreate ? true : false;
        
		// While the manager is already loading or expanding, no second request is sent. The list
		// arrives later through PlaylistManagerReceiver.
		boolean loadingOrExpanding = Audio100940_PlaylistManager.isLoadingOrExpanding(this);

		if (!loadingOrExpanding)
        {
			// Lists with expandable tracks go through the manager and show the refresh action.
			// Other lists are built here directly from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio100940_track_types, R.array.Audio100940_track_files);
			if (playlistExpandable)
			{
				// Every expandable list gets the refresh action.
				needRefresh = true;

				// A saved file up to one day old (ONE_DAY = 86,400,000 ms) is accepted. While the
				// track-info dialog is showing or being fetched, maxAge is 0.
				if (!showingOrGetting)
				{
					loadPlaylist(ONE_DAY);
				}
				else
				{
					loadPlaylist(0);
				}
			}
			else
			{
		        // Create playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio100940_track_files, R.array.Audio100940_track_titles, R.array.Audio100940_track_descriptions, R.array.Audio100940_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's earlier choices.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = resolveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

		        // audioService is still null in a new instance, so this call only installs the
		        // adapter and restores the scroll. Auto-play waits for the player connection.
		        refreshList();
			}
        }
        else
		{
        	// After a restore, the saved expandable and refresh flags are kept; they are
        	// recomputed only on a fresh start.
        	if (savedInstanceState == null)
        	{
				// Both flags get the same value from the resource arrays.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio100940_track_types, R.array.Audio100940_track_files);
			}
			
			// An expansion already running in the manager shows the spinner again in this
			// instance.
			if (Audio100940_PlaylistManager.isExpanding(this))
			{
            	startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

        // Save the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read here once per creation.
		if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarColors use the toolbar theme's text colour until
        // onToolbarSwatchReady supplies a computed one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
	{
        super.onPause();
        // Scroll position and current track are saved on every pause, so restoreListScroll sees
        // them after a reload.
        saveListState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This is called only when the activity is rebuilt for a configuration change. onPause
        // resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy()
	{
		if (infoTask != null)
		{
            infoTask.cancel(true);
            infoTask = null;
		}

		pendingItem = null;
		// audioService is dropped here, not in onStop, so code running between onStop and
		// onDestroy still sees the last service.
		audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop()
	{
        super.onStop();

        // An expanded list is saved when leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio100940_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

		// Cancelled here so a pass does not finish against a stopped screen; onPostExecute also
		// checks isCancelled().
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
        
        if (serviceBound)
        {
            // unbindService throws for a connection that is not bound, so it is called only while
            // the flag is set.
            unbindService(playerConnection);
            serviceBound = false;
            // Reset together with serviceBound, so onStart binds again.
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistered and cleared here, so the next onStart registers a fresh receiver.
        if (serviceReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }

		// Cached views are dropped and looked up again on the next update.
		titleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so a spinner request still pending at stop is
		// dropped.
		stopRefreshAnimation();
    }

    @Override
    public void onStart()
	{
        super.onStart();

        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses BIND_AUTO_CREATE, so the service is created if needed. The connection
        // callback sets serviceBound later; bindRequested covers the time in between.
        if (!this.serviceBound && !this.bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 0.
            Intent startIntent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, Audio100940.this, AudioService.class);
            startIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Binding creates the cache service if needed. cacheConnection then loads the current
        // cache file and merges the old one into it.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The receivers are local broadcast receivers, so only broadcasts sent inside this process
		// reach them. Each one is registered once per start and removed in onStop.
		if (serviceReceiver == null)
		{
			// The filter lists every player broadcast the receiver handles. TRACK_CHANGED is
			// received but changes nothing.
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) localBroadcastManager.registerReceiver(serviceReceiver, filter);
		}

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // PLAYLIST_SAVED is registered as well, although the receiver takes no action for it.
            IntentFilter filter2 = new IntentFilter("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.seltatix.indiafmradios.Audio100940.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter2);
        }

        // This first update may find no service yet; onServiceConnected runs it again once the
        // player binds.
        updatePlayerUi();
    }

    @Override
    public void onResume()
	{
        super.onResume();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int computedTextColor)
	{
		// -1 means no toolbar colour was found; the control bar keeps its background. Text colours
		// are still applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(toolbarColor);
		}

		// computedTextColor may itself be -1, which applyToolbarColors turns into the theme's text
		// colour.
		applyToolbarColors(computedTextColor);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play always hands this screen's list to the service first, so Play takes over from
			// another screen's list. A null list sends track index 0.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent j = new Intent(audioService.getPlayAction(), null, Audio100940.this, audioService.getClass());
				// Example: a list whose current index is 4 sends TRACK_INDEX 4; with no list the
				// extra is 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				j.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
				j.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				startService(j);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100940");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and Stop are sent whatever list the service holds, unlike Prev and Next.
				Intent j = new Intent(audioService.getPauseAction(), null, Audio100940.this, audioService.getClass());
				startService(j);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent j = new Intent(audioService.getStopAction(), null, Audio100940.this, audioService.getClass());
				startService(j);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and Next control the player only while it holds this list. Otherwise they move
			// the local selection and redraw the rows.
			if (isCurrentPlaylistPlaying())
			{
				Intent j = new Intent(audioService.getPrevAction(), null, Audio100940.this,	audioService.getClass());
				startService(j);
			}
            else
            {
				if (playlist != null)
				{
					// previous and next only move this list's index; the service is not told.
					playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					// Without a list, Prev and Next only show the error toast.
					Toast.makeText(Audio100940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
            }
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent j = new Intent(audioService.getNextAction(), null, Audio100940.this, audioService.getClass());
				startService(j);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio100940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
			ShuffleMode mode = resolveShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			}
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode mode = resolveRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode)
			{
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dialog ids are a separate namespace from the REQUEST_SET_* codes, so sharing the value 2 is
     * harmless.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_IN_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id)
	{
        Dialog dialog = null;

        switch (id)
		{
            case DIALOG_TRACK_INFO:
                // Use LayoutInflater instead of TextView so we get attributes.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                // onSaveInstanceState stop treating the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int item)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
                break;

            // Shown while track info is fetched. onPrepareDialog starts the fetch, and cancelling
            // the dialog cancels the task.
            case DIALOG_IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
	                		if (infoTask != null)
	                		{
	                			infoTask.cancel(true);
	                			infoTask = null;
								pendingItem = null;
	                			// removeDialog also forgets the managed dialog, so it is not
	                			// restored after a rotation.
	                			Audio100940.this.removeDialog(DIALOG_IN_PROGRESS);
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
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
     */
    final private static int ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * When coming back to an expandable list, the manager's last status decides what happens.
     * EXPANDED means expansion runs again; SAVED means the file is reloaded. Any other status does
     * nothing here.
     */
    @Override
    protected void onRestart()
	{
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio100940_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // SAVED reloads with the same one-day limit as a fresh start with no dialog.
                loadPlaylist(ONE_DAY);
            }
        }
    }

	/**
	 * Fills the track-info dialog, and for the progress dialog starts the fetch that later fills
	 * it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

        switch (id)
		{
            case DIALOG_TRACK_INFO:
                // Check for when we are switching between portrait/landscape.
                if (showingTrackInfo && trackInfoView != null)
                {
					TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (v != null)
					{
						String s = trackInfoTitle;
						// An empty or missing title shows track_has_no_title instead of a blank
						// line.
						if (s == null || s.length() == 0) s = getString(R.string.track_has_no_title);
						v.setText(s);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					v = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text are shown or hidden together,
					// driven only by whether the text is empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					v = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					v = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					v = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (v != null)
						{
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);

							// The saved offset is restored only when a description exists; without
							// one, no scroll is posted.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								Runnable r = new Runnable()
								{
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								};
								// The scroll is posted so it runs after the dialog's layout.
								// Scrolling earlier would have no content height to scroll into.
								sv.post(r);
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (v != null) v.setVisibility(View.GONE);
					}
                }
                break;

            case DIALOG_IN_PROGRESS:
            {
                // The callbacks below capture this local, so later changes to pendingItem do not
                // affect them.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Stream metadata is fetched only for a URL that differs from lastBadHtml;
                    // otherwise the dialog opens with empty info straight away.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            // Assigned the same item again; it stays set while the stream fetch
                            // runs, as in the other paths.
                            pendingItem = item;
                            StreamInfoTask2.ResultListener streamCallback = new StreamInfoTask2.ResultListener()
                            {
                                public void onResult(TrackInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                public void onError(String html, int status)
                                {
                                    // Only codes -3 and -1 keep the text; other codes leave
                                    // lastBadHtml unchanged.
                                    if ((status == -3) || (status == -1))
                                        lastBadHtml = html;
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(streamCallback);
                            // infoTask is the handle that the progress dialog's cancel listener
                            // and onDestroy use to stop the fetch.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }

                        // Example: a URL equal to lastBadHtml skips the network and still opens
                        // the dialog, through the empty-info branch of showTrackInfo.
                        showTrackInfo(item, TrackInfo.empty());
                        break;
                    }

                    // Kept set during the fetch so a rotation saves the item and the fetch is
                    // shown again afterwards.
                    pendingItem = item;
                    // Asset and remote tasks report through this same callback, built for this
                    // screen and this item.
                    TrackInfoListener callback = new TrackInfoReadyCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try
                        {
                            String relativePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and URI "a.mp3" give "music/a.mp3"; with no folder the URI
                            // is used as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + relativePath : relativePath;
                            // openFd throws IOException for a missing asset, or for one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // Both are cleared before posting, so a rotation from now on saves no
                            // fetch in progress.
                            infoTask = null;
                            pendingItem = null;
                            // Posted so the dialog swap happens after onPrepareDialog returns.
                            // showTrackInfo then removes the progress dialog.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask remoteTask = new StreamInfoTask(callback);
                    infoTask = remoteTask;
                    // Items that are neither live streams nor assets are read from their URI by
                    // StreamInfoTask.
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_IN_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable lists. If an animation was asked for
		// before the menu existed, it starts now.
		if (needRefresh)
		{
			// Looked up on every menu creation, so the spinner methods always act on the current
			// menu's item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the resolved shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSub = shuffleItem.getSubMenu();
			if (shuffleSub != null)
			{
				ShuffleMode mode = resolveShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle_mode_on entry.
				MenuItem item = shuffleSub.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSub = repeatItem.getSubMenu();
			if (repeatSub != null)
			{
				RepeatMode mode = resolveRepeatMode();
				// repeat_mode_off is the default, so OFF and any unlisted value both check it.
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem item = repeatSub.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Differs from the permission request codes 1 to 3, which in any case arrive through a
	 * different callback.
	 */
	private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Only the write-settings page returns with this code. If the right was granted,
        // setRingtoneWithPermission runs next and may then ask for storage permission.
        if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Write Settings permission has just been granted.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    // Example: returning with a ringtone pending for track 4 calls
                    // setRingtoneWithPermission(1, 4), which may then ask for storage permission.
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                // Write Settings permission request was not accepted.
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

		// super still runs for this code, as for any other.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the REQUEST_SET_* type stored when asking. The pending pair is cleared
	 * in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			// An interrupted request delivers an empty array, so the length is checked before
			// index 0 is read.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// The track comes from pendingTrackIndex, so that field must still hold the index
				// stored when the request was made.
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Without a list, result stays false and the base class handles the selection.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// Shuffle entries leave result false, so the base class also receives the selection.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved first, so refreshList after PLAYLIST_EXPANDED returns
			// to it.
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio100940");
			result = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent j = new Intent(audioService.getStopAction(), null, Audio100940.this, audioService.getClass());
				startService(j);
			}

			result = true;
		}
		else if (id == R.id.share)
		{
			// Share text, in order of preference: the player's now-playing text with any web link,
			// then the selected track of this list, then the app name.
			String text = "";

			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track text counts as nothing playing, so it is not shared.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				// The link is appended even when the now-playing text was empty, giving the bare
				// URI as the whole text.
				if (currentItem != null && currentItem.isShareable())
				{
					if (text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				// -1 means no selected track; the text then stays empty and the app name is shared
				// instead.
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					AudioItem selected = playlist.getCurrentItem();
					text = buildNowPlayingText(selected);
				}
			}

			if (text.length() == 0)
			{
				String appName = AppInfo.getAppName(this, appNameId);

				text = getString(R.string.listening_to, appName);
			}

			// ACTION_SEND with text/plain lets the system offer every app that accepts plain text.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Saves the first fully visible row, the list's playback state and its current track in this
	 * activity's private preferences. When no row is fully visible (-1), row 0 is saved.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;

            // getPreferences(0) opens this activity's own private file, separate from the shared
            // player preferences.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        // The enum's name is stored, so playerState must not be null here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// 0 when nothing was saved, so a first launch starts at the top.
			int listIndex = prefs.getInt("listIndex", 0);

			// scrollToPosition brings the row into view; it is not necessarily placed at the top.
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

    /**
     * Starts expansion of the resource-defined tracks in the playlist manager. An empty list with
     * the current modes is published first, because the manager reads it through the static
     * getter. The result is saved to the JSON file and reported as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
	{
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100940_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_PATH;
        // The expander gets the same id and modes as the list built directly in onCreate, but no
        // tracks; the resource ids go in the intent instead.
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio100940_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100940_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100940_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100940_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100940_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner starts at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter once; later calls only swap the list. Auto-play then runs only when the
	 * player is stopped, or paused on some other list, so it never interrupts playback.
	 */
	private void refreshList()
	{
		// Without the view there is nothing to refresh, and auto-play is skipped as well.
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			// This screen is passed three times; it implements both the click and the context-menu
			// listener interfaces the adapter takes.
			RecyclerView.Adapter adapter = new PlaylistAdapter(Audio100940.this, Audio100940.this, Audio100940.this, playlist, R.layout.audio_list_row_audio100940);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// The scroll is restored on every refresh, including after a reload or an expansion.
		restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // Example: a service paused on another list gives true; one paused on this list,
                // or playing anything, gives false and nothing is played.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing played, so an explicit track is tried only once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending) return;

                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(0);
                }
            }

            // The pending flags are cleared only once a service and a list are both there. Until
            // then, the service connection callback performs the auto-play.
            autoPlayPending = false;
        }
	}

	@Override
	public final void onItemClick(int position)
	{
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) return;
        
		// The adapter position is used directly as the list index.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100940");
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each menu entry's item id is the track index and its group id is the action.
	 * onContextItemSelected relies on both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// An invalid index or a missing list builds no menu entries at all.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Order 0 for every entry keeps them in the order they are added.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Without an item, only the track-info entry is left out; the other entries are
				// still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneAllowed && isCellularPhone())
			{
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// An item id of -1 carries no track and goes to the base class.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				if (ringtoneAllowed)
				{
					// Each sound type first needs write-settings access. Without it the settings
					// page is asked for, and onActivityResult resumes the request.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_SET_ALARM, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareAllowed)
				{
					String errorMessage = null;
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{							
							String text = buildNowPlayingText(selectedItem);

							if (text.length() == 0)
							{
								String appName = AppInfo.getAppName(this, appNameId);

								text = getString(R.string.listening_to, appName);
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							errorMessage = getString(R.string.error_could_not_get_selected_item);
						}
					}
					else
					{
						errorMessage = getString(R.string.error_no_playlist);
					}
					
					if (errorMessage != null)
					{
						Toast.makeText(Audio100940.this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK_OFFLINE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable())
					{
						if (selectedItem.type.isLiveStream())
						{
							// Do nothing. User is trying to download an Internet stream.
						}
						else
						{
							String uri = selectedItem.uri;
							if (cacheService == null)
							{
			                    Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", uri);
			                    // AUTOPLAY is false here, unlike the background-download entry,
			                    // which also passes a play PendingIntent.
			                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
			                    startService(downloadIntent);
							}
							else
							{
								cacheService.requestDownload(uri);
							}
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_BACKGROUND_DOWNLOAD_TRACK:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable())
					{
						if (selectedItem.type.isLiveStream())
						{
							// Do nothing. User is trying to download an Internet stream.
						}
						else
						{
			                // The play and reload PendingIntents get separate request codes. With
			                // equal codes for the same service, getService would return an
			                // existing matching PendingIntent, because extras are not compared.
			                int requestCode = IdGenerator.next();
							String url = selectedItem.uri;
			                Playlist listToDownload = playlist;
			                String title = selectedItem.title;

				            // The play intent carries the track index, the list id and the manager
				            // prefix, plus the title when there is one.
				            Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
				            playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
				            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
							if (listToDownload != null)
							{
								playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", listToDownload.id);
							}
				            playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100940_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
				            }

		                    // The reload PendingIntent for this screen's JSON file travels inside
		                    // the play intent.
		                    Intent loadPlaylistIntent = Audio100940_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILE);
		                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
		                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

				            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// A null PendingIntent shows error_unable_to_start_audio_service and
							// requests no download.
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
					                // With the cache service bound, the download is requested
					                // directly. Otherwise the same request is sent as a DOWNLOAD
					                // intent that starts the service.
					                cacheService.download(url, false, true, pendingIntent);
								}
								else
								{
				                    Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", url);
				                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
				                    downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingIntent);
				                    startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio100940");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
			            }
		            }
				}
				break;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if (playlist != null && cacheService != null)
				{
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						String uri = selectedItem.uri;
						cacheService.cancelDownload(uri);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DELETE_OFFLINE_TRACK:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (cacheService == null)
						{
		                    Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
		                    startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCached(selectedItem.uri);
						}
					}
				}				
				break;

			case CONTEXT_MENU_GROUP_RESET_PROGRESS:
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					// For the current track of the playing list, the player also seeks to 0 and
					// drops its resume position. For other tracks only the stored progress is
					// reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						audioService.seekTo(0);
						// The stored progress is reset only while the cache service is bound, but
						// the seek to 0 happens either way.
						if (cacheService != null) cacheService.setItemProgress(playlist.getUri(itemId), 0);
						refresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						refresh = true;
					}

					if (refresh)
					{
	                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                	if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
		        if (playlist != null)
		        {
		        	final AudioItem selectedItem = playlist.getItem(itemId);
		        	if (selectedItem != null)
					{
						// pendingItem must be set before showDialog, because the progress dialog's
						// prepare step reads it to choose and start the fetch.
						pendingItem = selectedItem;
						showDialog(DIALOG_IN_PROGRESS);
					}
		        }
		        break;

			case CONTEXT_MENU_GROUP_INTERNET_PLAY_TRACK_ONLINE:
			case CONTEXT_MENU_GROUP_PLAY_TRACK:
				// Play and play-online share one path.
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100940");
				break;

			case CONTEXT_MENU_GROUP_PAUSE_TRACK:
				boolean shouldPause = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()))
					{
						// Example: choosing pause on row 3 while row 3 of this list is current
						// sends the pause action; choosing row 2 sends nothing.
						shouldPause = playlist.isCurrentIndex(itemId);
					}
				}

				// Pause and stop act only when the chosen row is the current track of the list the
				// player holds.
				if (shouldPause)
				{
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					Intent j = new Intent(audioService.getPauseAction(), null, Audio100940.this, audioService.getClass());
					startService(j);
				}
				break;

			case CONTEXT_MENU_GROUP_STOP_TRACK:
				// shouldPause is declared in the previous case and reused here, since all cases
				// share one switch scope.
				shouldPause = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()))
					{
						shouldPause = playlist.isCurrentIndex(itemId);
					}
				}

				if (shouldPause)
				{
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					Intent j = new Intent(audioService.getStopAction(), null, Audio100940.this, audioService.getClass());
					startService(j);
				}
				break;

			default:
				// Unknown groups go to the base class, and its answer is returned directly.
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Selects a track and starts it in the service. The list index is set before the adapter is
	 * asked for the item. With no list, no item, or no service, nothing is sent.
	 */
	private void playTrack(int trackIndex)
	{
        AudioItem selected = null;

        if (playlist != null)
        {
        	// The index is set even without a service, so the selection moves although nothing
        	// plays.
        	playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			selected = adapter.getItem(trackIndex);
		}

		if (selected != null && audioService != null)
		{
       		// This list replaces whatever the service holds, so tapping a row takes over from
       		// another screen's playback.
       		audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnStart(false);
       		Intent j = new Intent(audioService.getPlayAction(), null, Audio100940.this, audioService.getClass());
			j.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
			startService(j);

			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;

            // If the service is not bound yet, the play intent is also used to bind. The UI is
            // then updated from onServiceConnected.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(j, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

           	// With the service already bound, the controls update at once.
           	updatePlayerUi();
		}
	}

    /**
     * Context menu group ids. Every value must be distinct because onContextItemSelected switches
     * on them.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_GROUP_BACKGROUND_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK_OFFLINE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_INTERNET_PLAY_TRACK_ONLINE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_OFFLINE_TRACK = 19;

	/**
	 * The stored preference wins. loadShuffleMode returns SEQUENTIAL when none is stored, so the
	 * fallbacks below run only when the preferences cannot be opened.
	 */
	private ShuffleMode resolveShuffleMode()
	{
		ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			// Fallback order is this list's mode, then the service's, then SEQUENTIAL.
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same rule as resolveShuffleMode. The stored preference wins and loadRepeatMode gives OFF
	 * when none is stored, so the fallbacks run only when the preferences cannot be opened.
	 */
	private RepeatMode resolveRepeatMode()
	{
		RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The file name does not include this screen's id, so every screen opening the same file
	 * shares these modes.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String defName = ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString(PREF_PLAYLIST_MODE, defName);
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// ShuffleMode constant.
			mode = ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	private RepeatMode loadRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode
			// constant.
			mode = RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
		return getString(R.string.Audio100940_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean isCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Starts the refresh spinner. If the menu item does not exist yet, the request is kept in
	 * startProgressWhenReady, which is saved across rotation and read by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean shouldStartProgress;
		if (refreshMenuItem != null)
		{
			// expandActionView shows the refresh item's action view, which serves as the spinner.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			shouldStartProgress = false;
		}
		else
		{
			// Start once the refresh action is available.
			shouldStartProgress = true;
		}

		startProgressWhenReady = shouldStartProgress;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the player. When the player holds another
	 * list or none, everything resets to "no track" and 0:00.
	 */
	private void updatePlayerUi()
	{
		// Same interval as progressRunnable's own repost delay of 1000 ms.
		final int UPDATE_MEDIA_CONTROLS_INTERVAL = 1000;
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the player holds this list; otherwise it is disabled
			// and reset below.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar's maximum is the track duration, in the same units as
					// getPosition. Progress values map one to one to seekTo positions.
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title has been shown yet or the
					// title reads "no track", so a title set by a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int seekPos = audioService.getPosition();
					
					String currentTime = "0:00";
					// A position of -1 leaves the bar at 0 and the label at 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						currentTime = TimeFormatter.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					
					String totalTime = "0:00";
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}

                    setTotalTime(totalTime);

					// Ticks start only while the player is playing; a paused player keeps the bar
					// still.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, UPDATE_MEDIA_CONTROLS_INTERVAL);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Only changes made by the user
				// seek, and only while the player holds this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (!fromUser) return;

                        if (audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            // The label follows the drag even when the player no longer holds this
                            // list.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
				
				// Here the pause button follows isPlaying, so a paused player shows play.
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				String time = "0:00";
				setCurrentTime(time);
                setTotalTime(time);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

                // Rows are redrawn only in this reset branch.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Publishes this screen's list to the manager before starting the save, because the manager
	 * saves the list it holds.
	 */
	private void savePlaylistFile()
	{
        Intent saveIntent = new Intent("com.seltatix.indiafmradios.Audio100940.PlaylistManager.action.SAVE", null, this, Audio100940_PlaylistManager.class);
        saveIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
	    Audio100940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}

	/**
	 * Toggles the current-time label while paused. This field is initialised before onCreate runs,
	 * but the toggle does nothing until the label has been looked up.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
        public void run()
        {
            // Ticks before the label has been looked up change nothing, and blinkOn does not flip.
            if (currentTimeView != null)
			{
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * The label is left visible after blinking stops, even if it was mid-blink.
	 */
	private void stopBlinking()
	{
        // When the label was never looked up, the blinker is not stopped either.
        if (blinkHelper != null && currentTimeView != null)
		{
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    private void setTrackTitle(String title)
	{
    	// Stored even when the view is missing, because statusText is saved across rotation and
    	// compared with "no track" elsewhere.
    	statusText = title;

        // onStop and playTrack clear titleView, so the next call looks it up again.
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void setCurrentTime(String time)
	{
        // Cached after the first lookup; unlike titleView and seekBar, onStop does not clear it.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
	{
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * True when the player holds this screen's list, whatever its state; paused and stopped count
     * too.
     */
    private boolean isCurrentPlaylistPlaying()
	{
		// The service's list may be null; matches receives it as it is.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
}
