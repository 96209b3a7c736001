/*
 * Runs the audio playlist screen: a scrolling track list, a mini player with seek bar, play/pause,
 * previous/next, shuffle and repeat controls, and per-track dialogs and context menus. Playback
 * and downloads live in AudioService and AudioCacheService, which onStart binds and onStop
 * unbinds; their local broadcasts, and those of Audio150930_PlaylistManager, drive the UI updates.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved by the playlist manager service, which hands the result back through a static holder
 * announced by broadcast. Shuffle and repeat modes persist in shared preferences and are written
 * to both the activity's list and the service's. Setting a track as a ringtone, notification or
 * alarm sound passes through write-settings and storage permission steps, with the request code
 * and track index kept in fields across the asynchronous callbacks.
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

/**
 * Serves as its own click listener for the player buttons, its own item click listener for list
 * rows, and its own context menu builder, so each row's adapter calls back into playTrack and the
 * menu handlers below.
 */
public class Audio150930 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance because it is static; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means the app name resource is not yet resolved; onCreate looks it up once and the share
	 * actions pass it to AppInfo.getAppName.
	 */
	int appNameId = -1;
	/**
	 * Read by CacheSyncTask as cachingAllowed; while it is false, every downloaded item in the
	 * list is treated as lost and its flag is cleared.
	 */
	private static boolean	audioCacheEnabled = true;
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Joined with "cache.dat" when the cache service connects, giving the per-screen file passed
	 * to loadAndMerge.
	 */
	private static final String AUDIO_CACHE_SERVICE_FILENAME_PREFIX = "Audio150930_";
	private static final String PLAYLIST_FILENAME = "Audio150930_playlist.json";
	private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * The three REQUEST_SET_* codes serve both as the storage permission request code and as the
	 * pending action code; onRequestPermissionsResult and checkStoragePermissionAndSet map them to
	 * the matching RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Kept apart from the three REQUEST_SET_* values so onActivityResult can tell the return from
	 * the system write-settings screen.
	 */
	private static final int REQUEST_SYSTEM_PERMISSIONS_CODE = 50;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_WAIT starts the info
	 * lookup and DIALOG_SHOW_TRACK_INFO shows its result.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_WAIT = 3;
	// Context menu groups
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	/**
	 * onContextItemSelected picks the action from an item's group id, while the item id carries
	 * the track index; each group id must stay distinct.
	 */
	private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACKINFO_MENU_GROUP_ID = 6;
	private static final int PLAY_AND_CACHE_MENU_GROUP_ID = 11;
	private static final int CACHE_MENU_GROUP_ID = 12;
	private static final int CANCEL_CACHE_MENU_GROUP_ID = 13;
	private static final int PLAY_MENU_GROUP_ID = 14;
	private static final int PLAY_MENU_BUTTON_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int RESET_POSITION_MENU_GROUP_ID = 18;
	private static final int REMOVE_FROM_CACHE_MENU_GROUP_ID = 19;
	/**
	 * -1 means nothing is pending. Both fields are set before any asynchronous permission step and
	 * reset to -1 on every exit path, so a later callback can tell whether an action is still
	 * waiting.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Starts as STREAM and is replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Tints have to be ARGB values.
	private static final int NOTINT = 0xdfffffff;
	/**
	 * Both tints hold NOTINT until applyThemeColors runs, which onCreate does at its end and the
	 * toolbar swatch callback does again.
	 */
	private int primaryTint = NOTINT;
	private int secondaryTint = NOTINT;
	/**
	 * Created lazily by showToast and then reused, so a new message replaces the one already
	 * showing instead of queuing behind it.
	 */
	private Toast toast = null;
	private static final String ANALYTICS_CATEGORY = "Audio";
	private static final String ANALYTICS_LABEL = "Audio150930";
	String trackInfoShoutcast;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound turns true only inside onServiceConnected; bindRequested guards against a
	 * second bindService while the first bind is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Flipped on each blink so currentTimeView alternates between visible and invisible;
	 * resetBlink forces it back to visible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Blinker repeatedly runs this toggle; it is started while playback is paused on this list and
	 * stopped by resetBlink.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created during construction on the main thread, so posted runnables, such as the track info
	 * dialog steps, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time label once a second; it reposts itself only while the
	 * service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// getPosition returns -1 when there is no position, and the label then reads
				// "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Repeat
				if (audioService.isPlaying() == true)
				{
					// Posted on the seek bar, so the next tick is tied to that view's message
					// queue.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	private int displayRotation = -1;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Mirrors the last text given to setTitle; saved with instance state and checked against the
	 * "no track" string before the title is overwritten.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel; saved across
	 * configuration changes so the lookup or dialog can be restored.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up; onPrepareDialog for DIALOG_WAIT reads it, and it is
	 * parcelled into saved state while a lookup is running.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Volatile so that a value written on one thread is seen by others; compared with a stream's
	 * uri by isDifferentFromLastBad.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is cleared
	 * after the first attempt to use it.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TrackInfoTask loadTask;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private int toolbarColor;
	/**
	 * On connect, takes the service from the binder, hands it this screen's playlist when the
	 * service has none, or adopts the service's copy when it holds the same list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object is read through the binder's serviceRef; audioService may end up
			// null, and updatePlaybackUi and the checks below handle that.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null &&
					isCurrentPlaylist() == true &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist serviceListCopy = audioService.getPlaylist();
				// With no list in the service, it gets this one without starting playback, so a
				// later play action has something to index.
				if (serviceListCopy == null || serviceListCopy.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
				}
				else if (playlist.matches(serviceListCopy) == true)
				{
					// The service's copy replaces the local one, so the adapter shows the
					// service's current index and state instead of a stale local copy.
					playlist = serviceListCopy;
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceListCopy);
					}
				}
				// autoPlayTrack wins over autoPlayOnStart. Both are cleared after use, so a later
				// reconnect doesn't start playback again. Neither is used when the activity has no
				// playlist yet. As in refreshPlaylistView, playback starts only when the service is
				// stopped, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Indicators are refreshed after the modes may have come from the service's list.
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
	 * On connect, the cache service gets the shared cache file name first and then merges this
	 * screen's own cache file into its state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFilename(AUDIO_CACHE_FILENAME);
			audioCacheService.loadAndMerge(AUDIO_CACHE_SERVICE_FILENAME_PREFIX + "cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			loadTask = null;
		}
	};

	/**
	 * Clears the lookup state and posts the dialog work to the handler, so it runs on the main
	 * thread even when the result arrives from a background task callback.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_WAIT);

					String titleStr;
					String shoutcastStr;
					// An empty result is checked by identity against TrackInfo.empty(), so only
					// that shared instance, or null, takes the plain-title branch.
					if (trackInfo == null || trackInfo == TrackInfo.empty())
					{
						titleStr = item.title;
						shoutcastStr = "";
					}
					else
					{
						String lineSep = System.getProperty("line.separator");
						// For an item titled "Station A" with song title "Song B" the title
						// becomes "Station A", two line separators, then "Song B"; an empty song
						// title leaves just the item title.
						titleStr = trackInfo.getSongTitle().length() > 0 ?
								item.title + lineSep + lineSep + trackInfo.getSongTitle() :
								item.title;
						// A non-zero status selects the online string; the listener, peak, maximum
						// and bitrate lines follow, one per line separator.
						shoutcastStr =
								getString(trackInfo.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSep +
										getString(R.string.metadata_current_listeners,
												trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners,
												trackInfo.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners,
												trackInfo.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate,
												trackInfo.bitrate);
					}
					trackInfoTitle = titleStr;
					trackInfoShoutcast = shoutcastStr;
					// Artist, album and year are cleared so onPrepareDialog hides those rows for
					// this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The new dialog always opens at its top rather than at a position saved from
					// an earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	// The split-out track info helpers (Audio150930StreamResultListener,
	// Audio150930TrackMetadataListener, Audio150930ShowTrackInfoRunnable) reach the activity's
	// private steps through these.
	static void onTrackInfoResult(Audio150930 activity, AudioItem item, TrackInfo trackInfo)
	{
		// No status could be had at all: the failure toast instead of the dialog.
		if (trackInfo == null)
		{
			endTrackInfoLookup(activity);
			new Audio150930TrackInfoErrorRunnable(activity).run();
		}
		else
		{
			activity.showTrackInfo(item, trackInfo);
		}
	}

	// Ends the lookup.
	static void endTrackInfoLookup(Audio150930 activity)
	{
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	// The filled dialog starts at its top.
	static void resetTrackInfoScroll(Audio150930 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	static void beforeShowingTrackInfo(Audio150930 activity)
	{
	}

	/**
	 * Posted when DIALOG_WAIT is prepared with no pending item, so the progress dialog closes
	 * rather than spinning forever.
	 */
	private class NoItemRunnable implements Runnable
	{
		Audio150930 activity;

		NoItemRunnable(Audio150930 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(DIALOG_WAIT);
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; for example, with lastBadHtml null and a
	 * uri "x", it returns true.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's cached path exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback state, off
	 * the main thread. The activity field is dereferenced at once, so it has to be set before
	 * execute. It returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Audio150930	activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean changed = false;
			boolean cachingAllowed;
			boolean downloadAllowed;
			boolean playing;
			boolean isCurrent;
			String href;
			int count;
			CacheItem cacheItem;
			AudioItem item;
			CacheItem.CacheState state;
			AudioItem cur;

			// Without both the playlist and the cache service there is nothing to reconcile, and
			// the result stays false.
			if (activity.playlist != null &&
					activity.audioCacheService != null)
			{
				cachingAllowed = audioCacheEnabled;
				downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// "playing" here means the service holds this same list, not that audio is
					// running; the current item comes from the service only in that case.
					playing = activity.playlist.matches(activity.audioService.getPlaylist());
					if (playing == true)
					{
						cur = activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service holds another list, cur is the empty item rather than
						// the service's current track.
						cur = AudioItem.empty();
					}
					count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked once per track, so onStop's cancel(true) ends the loop early.
						if (isCancelled())
						{
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							href = item.uri;
							isCurrent = item.isSameAs(cur);
							if (activity.audioCacheService.hasItem(href) == true)
							{
								// Resets cached and DOWNLOADED states based on actual filesystem state
								cacheItem = activity.audioCacheService.getCacheItem(href);
								// An entry flagged as downloaded whose file is gone, or any
								// downloaded entry while caching is off, has its flag cleared.
								if (cacheItem.downloaded == true)
								{
									if (!(cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										// Item is lost
										activity.audioCacheService.setItemFlag(href, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(href, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(href, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								state = cacheItem.state;
								// Queued entries are handed back to the cache service only while
								// downloads are allowed, and never for non-cacheable items or live
								// streams.
								if (downloadAllowed == true &&
										state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() == true &&
											item.type.isLiveStream() == false)
									{
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(playing == false || isCurrent == false))
								{
									activity.audioCacheService.setItemStatus(href, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the live
							// service state, and the list is marked changed.
							if (playing == true &&
									isCurrent == true)
							{
								if (activity.audioService.isPlaying() == true)
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(href, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(href, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused() == true)
								{
									activity.audioCacheService.setItemStatus(href, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Service down
					// Just change with filesystem state
					count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							href = item.uri;
							if (activity.audioCacheService.hasItem(href) == true)
							{
								cacheItem = activity.audioCacheService.getCacheItem(href);
								if (cacheItem.downloaded == true)
								{
									if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))
									{
										// File present and caching on: the entry is already right.
										continue;
									}
									// Item is lost
									activity.audioCacheService.setItemFlag(href, false);
								}
								else
								{
									// Entries neither flagged nor DOWNLOADED are left as they are.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(href, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(href, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the main thread; the adapter is redrawn only when the task was not cancelled
			// and some entry changed.
			boolean changed = ((Boolean)result).booleanValue();
			if (isCancelled() == false)
			{
				if (changed == true)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Returns "audio_event", the category lower-cased with "_event" added.
	 */
	private static String getAnalyticsEvent()
	{
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for a track. For title "Song", album "Alb", no artist and year "1999"
	 * the text is "Song (Alb, 1999)"; with only an artist it is "Song (Art)"; a shareable item
	 * adds a space and its uri. A track with no title uses its uri, or "" if that is empty. A null
	 * item gives "". The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{

				String t = item.title;
				String a = item.album;
				String ar = item.artist;
				String y = item.year;
				boolean hasA = (a != null && a.length() > 0);
				boolean hasAr = (ar != null && ar.length() > 0);
				boolean hasY = (y != null && y.length() > 0);
				if (hasA == true || hasAr == true || hasY == true)
				{
					t = t + " (";
					if (hasA == true)
					{
						t = t + a;
						if (hasAr == true)
						{
							t = t + ", " + ar;
						}
						if (hasY == true)
						{
							t = t + ", " + y;
						}
					}
					else
					{
						if (hasAr == true)
						{
							t = t + ar;
							if (hasY == true)
							{
								t = t + ", " + y;
							}
						}
						else
						{
							if (hasY == true)
							{
								t = t + y;
							}
						}
					}
					t = t + ")";
				}
				if (item.isShareable())
				{
					if (t.length() > 0)
					{
						t = t + " ";
					}
					t = t + item.uri;
				}
				nowPlayingText = t;
			}
			else
			{
				nowPlayingText = item.uri;
				if (nowPlayingText == null || nowPlayingText.length() <= 0)
				{
					nowPlayingText = "";
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending action, then asks the user to open the system write-settings screen; on
	 * OK that screen is started for a result, and onActivityResult resumes the action.
	 */
	private void showWriteSettingsDialog(final int code, int trackIndex)
	{
		pendingPermissionCode = code;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri opens the settings page for this app alone.
								intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
								startActivityForResult(intent, REQUEST_SYSTEM_PERMISSIONS_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel or any other button drops the pending action so a later
								// settings result does nothing.
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
						return;
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android M there is no write-settings grant, so the answer is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the action and track, then either runs it at once when storage permission is held or
	 * asks for permission and lets onRequestPermissionsResult finish it. When a rationale is due,
	 * the request waits for the user's OK in a dialog.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int pendingTrackIndex)
	{
		pendingPermissionCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this,
				WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; the
				// permission is requested again once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored pending code, so the
										// result arrives under one of the REQUEST_SET_* values.
										ActivityCompat.requestPermissions(Audio150930.this,
												new String[]{WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										Audio150930.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								Audio150930.this.pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Runs the pending action only when the first grant result is PERMISSION_GRANTED; an empty
	 * result array means the request was cancelled. Both pending fields are reset after any
	 * request code, handled or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return from the write-settings screen, a still-pending action moves on to the storage
	 * check if the grant was given, and is dropped otherwise.
	 */
	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch (requestCode)
		{
			case REQUEST_SYSTEM_PERMISSIONS_CODE:
				if (canWriteSettings() == true)
				{
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					{
						checkStoragePermissionAndSet(pendingPermissionCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for ringtones, a phone service. The first check that fails shows a toast; when
	 * all pass, SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type)
	{
		boolean mes = isExternalStorageMounted();
		if (mes == true)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream() == true)
					{
						// Station
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() == false &&
							type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string
							.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast
						.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the fully mounted state counts; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false, which hides and blocks the ringtone action.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Accepts only the three RingtoneManager types used by this screen and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int type)
	{
		String soundTypeName;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * The playlist goes through the manager's static setCurrentPlaylist, not through the intent;
	 * only the file name travels as an extra, and completion arrives as a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio150930.PlaylistManager.action.SAVE",
				null, this, Audio150930_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio150930_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds: 86400000 is 24 hours, and 0 is passed when a track info dialog is
	 * being restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter triggers expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAge)
	{
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio150930.PlaylistManager.action.LOAD",
				null, this, Audio150930_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the current modes, passes the four track
	 * resource arrays and asks for a save after expanding. The refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio150930.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio150930_PlaylistManager
				.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio150930/playlist_13";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// This later assignment is the id the built playlist carries.
		expander.id = this.getClass().getName();
		Audio150930_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio150930_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio150930_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio150930_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio150930_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and swaps the list into it afterwards, then restores the
	 * saved scroll position. With both playlist and service present, it may start auto-play and
	 * then clears the auto-play request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio150930));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			// The requested track is played only if the service is stopped, or paused on another
			// list, so a track already playing from this list is not restarted.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean playerStopped = audioService.isStopped();
				if (playerStopped == true || (audioService.isPaused() == true &&
						samePlaylist == false))
				{
					// Service is stopped, or paused on a different list
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayOnStart)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean playerStopped = audioService.isStopped();
					if (playerStopped == true || (audioService.isPaused() == true &&
							samePlaylist == false))
					{
						// Service is stopped, or paused on a different list
						playTrack(0);
					}
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the button value it
	 * receives. Back or outside touches go to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener confirmListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast is reused.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the
	 * activity-private file that holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that no longer matches a constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; the key is "PLAYLIST_MODE".
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences
					.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * The stored preference wins; only when no preferences are available does it fall back to the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition()
	{
		int position;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			position = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
	 * player state and current index. commit writes synchronously, so the values are on disk
	 * before onPause returns.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and this screen's playlist exist and the playlist matches
	 * the service's list.
	 */
	private boolean isCurrentPlaylist()
	{
		boolean isMySong = false;
		if (audioService != null)
		{
			if (playlist != null)
			{
				isMySong = playlist.matches(audioService.getPlaylist());
			}
		}
		return isMySong;
	}

	/**
	 * Expands the refresh item into its progress view; if the options menu is not built yet, the
	 * request is kept in startProgressWhenReady.
	 */
	private void startRefreshProgress()
	{
		startProgressWhenReady = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call, since onStop drops it. The controls are enabled
	 * only while the service holds this screen's list; otherwise everything resets to "0:00", "no
	 * track" and the play button.
	 */
	private void updatePlaybackUi()
	{
		int pos;
		String posString;
		int duration;
		String durationString;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylist() == true)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack() == true)
				{
					// The seek bar's range equals the track duration, so positions from the
					// service map straight onto progress.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						// NOTE: If alt status is set then updateUI should
						// not change it unless it returns to "no track"
						setTitle(audioService.getNowPlayingText());
					}
					pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						posString = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						posString = "0:00";
					}
					setCurrentTime(posString);
					duration = audioService.getDuration();
					if (duration != -1)
					{
						durationString = TimeFormatter.format(duration);
					}
					else
					{
						durationString = "0:00";
					}
					setCurrentTotal(durationString);
					if (audioService.isPlaying() == true)
					{
						// Starts the once-a-second refresh loop when the service is already
						// playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set again on each update; it holds no state of its own, so
				// replacing it changes nothing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; progress set by code also fires this callback and
						// must not move the playback position.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylist() == true)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				// Play/pause buttons follow the service state only inside this branch, where the
				// service holds this list.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setCurrentTotal("0:00");
				setTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Gives the service a freshly loaded list after carrying over the current track. When the
	 * service holds an unrelated list it returns early and leaves the service alone.
	 */
	private void updatePlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();
				// This step runs only when the service's list is not this very object. When
				// they are the same object, the current index is already correct.
				if (serviceList != newPlaylist)
				{
					if (!serviceList.matches(newPlaylist))
					{
						return;
					}
					// Select the service's current track in the new list
					int index = serviceList.getCurrentIndex();
					// If the service's index is unset or no longer points at its current item, the
					// index is found again in the new list, first by item and then by url. For
					// example, a stale index 3 with the current item at position 5 of the new list
					// gives 5.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found in the new list leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored; a valid row plays and is
	 * logged as a "Play" event.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
	}

	/**
	 * Marks the track current locally, then only acts when the adapter returns an item and the
	 * service exists. The play intent carries the track index, and the service is bound if it is
	 * not already.
	 */
	private void playTrack(int index)
	{
		AudioItem item = null;
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnStart(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// Clearing titleView makes the next updatePlaybackUi replace the title with the
				// new now-playing text.
				titleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the music controls stub is inflated before the buttons are looked up, the
	 * layout manager is set before any scroll restore, and saved state is read before deciding how
	 * to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio150930_activity_title);
		ViewStub imports = (ViewStub)findViewById(R.id.music_controls);
		if (imports != null)
		{
			imports.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID leaves the inflated root with the id from its own
			// layout.
			imports.setInflatedId(View.NO_ID);
			View importView = imports.inflate();
			if (importView == null)
			{
				imports.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean resetShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a lookup still running, both count as restoring track
			// info.
			resetShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				resetShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = false;
		// With no manager load in progress, an expandable list is loaded from its file (fresh
		// within 24 hours, or any age when restoring a dialog); a fixed list is built from the
		// resource arrays and shown at once.
		if (Audio150930_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio150930_track_types, R.array.Audio150930_track_files);
			if (playlistExpandable)
			{
				// Need something or can't startRefreshProgress
				needRefreshAction = true;
				if (showingTrackInfo == false && resetShowingTrackInfo == false)
				{
					loadPlaylistFromFile(86400000L);
				}
				else
				{
					loadPlaylistFromFile(0L);
				}
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio150930/playlist_13";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio150930_track_files,
						R.array.Audio150930_track_titles,
						R.array.Audio150930_track_descriptions,
						R.array.Audio150930_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running, so this screen waits for its broadcast; on a fresh start
			// the flags are recomputed, and an expansion in progress shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio150930_track_types, R.array.Audio150930_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio150930_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Ensures default colors are applied on first launch or state-loss
		applyThemeColors(-1);
	}

	/**
	 * -1 takes the primary tint from the toolbar theme's text color, and any other value is used
	 * as the tint directly. The secondary tint starts as the primary and is derived from the theme
	 * when one resolves. Player buttons and texts get the primary tint; the shuffle and repeat
	 * indicators get the secondary.
	 */
	private void applyThemeColors(int secondaryColor)
	{
		if (secondaryColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			primaryTint = secondaryColor;
		}
		secondaryTint = primaryTint;
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), primaryTint);
			}
		}
		ImageView imageHost = (ImageView)findViewById(R.id.play);
		if (imageHost != null)
		{
			imageHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageHost = (ImageView)findViewById(R.id.pause);
		if (imageHost != null)
		{
			imageHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textHost = (TextView)findViewById(R.id.track_title);
		if (textHost != null)
		{
			textHost.setTextColor(primaryTint);
		}
		textHost =  (TextView)findViewById(R.id.time_current);
		if (textHost != null)
		{
			textHost.setTextColor(primaryTint);
		}
		imageHost = (ImageView)findViewById(R.id.prev);
		if (imageHost != null)
		{
			imageHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageHost = (ImageView)findViewById(R.id.next);
		if (imageHost != null)
		{
			imageHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageHost = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageHost != null)
		{
			imageHost.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageHost = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageHost != null)
		{
			imageHost.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textHost =  (TextView)findViewById(R.id.time_total);
		if (textHost != null)
		{
			textHost.setTextColor(primaryTint);
		}
	}

	/**
	 * The dialog's scroll offset is read from the live view here, since trackInfoScrollY is not
	 * kept up to date while the user scrolls.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null)
			{
				trackInfoScrollY = trackInfoScroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * When returning to an expandable list, the manager's saved status decides: an EXPANDED result
	 * is expanded again, and a SAVED one is reloaded under the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable == true)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio150930_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	/**
	 * Binds the audio and cache services unless already bound, and registers the three receivers
	 * only when null, since onStop nulls them; updatePlaybackUi then shows whatever state is
	 * known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;
			Intent audioServiceIntent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio150930.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Ignores every broadcast while the service holds another list, so this screen never shows
	 * another screen's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylist() == false)
			{
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing shows the pause button and resets the time ahead of playback.
					case Preparing:
						if (audioService != null)
						{
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetCurrentTimeAndSeek();
						updatePlayPauseButtons(false);
						resetBlink();
						// On stop, a custom status is cleared to an empty title, while an existing
						// "no track" title is left alone.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// Paused leaves the time label blinking until another state calls resetBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Update stars on track list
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
					int pos = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				// Empty text means "no track". With the service stopped and a custom status
				// showing, the new text is blanked instead of shown.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					// Clear now playing text
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTitle(nowPlaying);
			}
			else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded list is adopted, synced with the service,
	 * shown and saved back; a missing file triggers expansion; an expanded list is adopted and the
	 * spinner stopped; an expansion error also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isPlaying;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			String action = intent.getAction();
			if ("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the old one, so the new list may take its place in the service.
				isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist) == true));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio150930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistToFile();
					if (isPlaying == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null &&
							isCurrentPlaylist() == true &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) == true));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio150930_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not the manager returned a list, so the spinner never stays on.
				stopRefreshProgress();
			}
			else if ("com.seltatix.indiafmradios.Audio150930.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
	 * both services, unregisters every receiver and drops the view references that
	 * updatePlaybackUi and setTitle look up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable == true &&
				Audio150930_PlaylistManager.isSaving(this) == false)
		{
			savePlaylistToFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound == true)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound == true)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its callback finds no activity state to fill.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on each pause so restoreListPosition can return to the same rows later.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * The view is looked up once and kept; onStop does not drop it.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setCurrentTotal(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText changes even when the title view is missing, so the saved state and later title
	 * checks still see the last text.
	 */
	private void setTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void resetCurrentTimeAndSeek()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stops blinking only when the time view is known, and makes that view visible again.
	 */
	private void resetBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only when playing and this list is the service's list; play and pause
	 * are always opposite, one VISIBLE and one GONE.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean visible = isPlaying;
		if (visible == true && isCurrentPlaylist() == false)
		{
			visible = false;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible == true)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible == true)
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
	 * For DIALOG_SHOW_TRACK_INFO, fills the inflated view from the trackInfo fields, hiding each
	 * heading, line and text for an empty value. For DIALOG_WAIT, starts the lookup for
	 * pendingItem, with the task chosen by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		String titleStr;
		TextView textView;
		View artistHeading;
		View artistLine;
		View albumHeading;
		View albumLine;
		View yearHeading;
		View yearLine;
		View shoutcastHeading;
		View shoutcastLine;
		View descriptionHeading;
		View descriptionLine;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo == true &&
						trackInfoView != null)
				{
					final ScrollView scrollView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						titleStr = trackInfoTitle;
						if (titleStr == null || titleStr.length() <= 0)
						{
							// A blank title falls back to the "no title" string, so the dialog is
							// never headed by an empty line.
							titleStr = getString(R.string.track_has_no_title);
						}
						textView.setText(titleStr);
					}
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text is laid out. It is
								// restored only when a description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_WAIT:
				AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams use StreamInfoTask2, unless the uri matches lastBadHtml, in
					// which case the dialog opens with an empty result and no query.
					if (item.type.isLiveStream() == true)
					{
						// Stations are only queried when not known to be bad
						if (isDifferentFromLastBad(item.uri) == true)
						{
							pendingItem = item;
							StreamInfoTask2.ResultListener callback = new Audio150930StreamResultListener(this, item);
							StreamInfoTask2 shoutcastTask = new StreamInfoTask2(callback);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener callback = new Audio150930TrackMetadataListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try
							{
								String href = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// An asset path is prefixed with the playlist folder: folder
								// "audio" and uri "a.mp3" give "audio/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									href = folder + "/" + href;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(href)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio150930ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// No item to look up: the wait dialog is closed on the next loop pass.
					if (handler != null)
					{
						handler.post(new NoItemRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * The track info view is inflated once per dialog and kept in trackInfoView so onPrepareDialog
	 * and onSaveInstanceState can reach it; OK or cancel clear showingTrackInfo. Cancelling the
	 * wait dialog cancels the running lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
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
						})
						.create();
				break;
			case DIALOG_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				{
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
								removeDialog(DIALOG_WAIT);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Shows share as an action icon or removes it, and keeps the refresh item only when
	 * needRefreshAction is set, starting a deferred spinner once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareActionItem = null;
		if (shareMenuVisible == true)
		{
			shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null)
			{
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null)
				{
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return((super.onCreateOptionsMenu(inflater, menu, true)));
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int mode;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = R.id.shuffle_mode_off;
				}
				else
				{
					mode = R.id.shuffle_mode_on;
				}
				MenuItem modeMenuItem = shuffleSubMenu.findItem(mode);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						mode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						mode = R.id.repeat_mode_all;
						break;
					default:
						mode = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeMenuItem = repeatSubMenu.findItem(mode);
				if (modeMenuItem != null)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text comes from the service's now-playing text and shareable uri, else from the
	 * playlist's current item, else from the app name. The shuffle choices leave handled false, so
	 * super also sees those events.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		AudioItem serviceItem;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		int id = item.getItemId();
		boolean handled = false;
		switch (id)
		{
			case R.id.share:
				String shareText = "";
				if (audioService != null &&
						audioService.hasTrack() == true)
				{
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					serviceItem = audioService.getCurrentItem();
					if (serviceItem != null &&
							serviceItem.isShareable() == true)
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += serviceItem.uri;
					}
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					AudioItem item2 = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item2);
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			// This action only shows the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			// Repeat changes are applied only when a playlist exists; without one the event passes
			// to super.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", ANALYTICS_LABEL);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each added item's id is the track index and its group is the action, which
	 * onContextItemSelected decodes; the ringtone entry appears only on devices with phone
	 * service.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int menuItemIndex)
	{
		AudioItem item;
		if (playlist != null &&
				playlist.isValidIndex(menuItemIndex))
		{
			item = playlist.getItem(menuItemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACKINFO_MENU_GROUP_ID, menuItemIndex, Menu.NONE, R.string
						.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled == true &&
					hasPhoneService() == true)
			{
				menu.add(RINGTONE_MENU_GROUP_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(ALARM_MENU_GROUP_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(SHARE_MENU_GROUP_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Any item whose id is not -1 is handled here and returns true, except an unknown group, which
	 * goes to super. The track info group sets pendingItem and shows DIALOG_WAIT, which starts the
	 * lookup.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int trackMenuId = item.getItemId();
		if (trackMenuId != -1)
		{
			AudioItem track;
			int groupId = item.getGroupId();
			// GroupId is used for which context menu options to show for which tracks
			if (groupId != TRACKINFO_MENU_GROUP_ID)
			{
				switch (groupId)
				{
					case RINGTONE_MENU_GROUP_ID:
						if (ringtoneMenuEnabled == true)
						{
							// Without the write-settings grant the user is sent to the system
							// screen first; otherwise the flow goes straight to the storage
							// permission check.
							if (canWriteSettings() == true)
							{
								checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, trackMenuId);
							}
							else
							{
								showWriteSettingsDialog(REQUEST_SET_RINGTONE, trackMenuId);
							}
						}
						break;
					case NOTIFICATION_SOUND_MENU_GROUP_ID:
						if (notificationMenuEnabled)
						{
							if (canWriteSettings() == true)
							{
								checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, trackMenuId);
							}
							else
							{
								showWriteSettingsDialog(REQUEST_SET_NOTIFICATION, trackMenuId);
							}
						}
						break;
					case ALARM_MENU_GROUP_ID:
						if (alarmMenuEnabled)
						{
							if (canWriteSettings() == true)
							{
								checkStoragePermissionAndSet(REQUEST_SET_ALARM, trackMenuId);
							}
							else
							{
								showWriteSettingsDialog(REQUEST_SET_ALARM, trackMenuId);
							}
						}
						break;
					case SHARE_MENU_GROUP_ID:
						if (shareMenuEnabled)
						{
							Intent sendIntent = null;
							if (playlist != null)
							{
								track = playlist.getItem(trackMenuId);
								if (track != null)
								{
									String shareText = buildNowPlayingText(track);
									if (shareText.length() == 0)
									{
										shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
									}
									sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null)
							{
								startActivity(sendIntent);
							}
						}
						break;
					// Cacheable, non-live tracks are downloaded with auto-play. The auto-play
					// PendingIntent later starts AudioService with the track index, playlist id
					// and a nested PendingIntent that reloads this playlist.
					case PLAY_AND_CACHE_MENU_GROUP_ID:
						if (playlist != null)
						{
							track = playlist.getItem(trackMenuId);
							if (track != null &&
									track.isCacheable() == true &&
									track.type.isLiveStream() == false)
							{
								// Each PendingIntent gets its own request code from IdGenerator,
								// so one does not replace another with the same target.
								int autoPlayIntentId = IdGenerator.next();
								Intent playIntent = new Intent(
										"com.seltatix.indiafmradios.audio.action.PLAY", null,
										this, AudioService.class);
								playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
										trackMenuId);
								playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE",
										0);
								// For notifications
								if (playlist != null)
								{
									playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
											playlist.id);
								}
								playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
										Audio150930_PlaylistManager.getActionPrefix());
								String title = track.title;
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
								}
								// The download has no playlist of its own, so it gets
								// the intent to load this one before auto-play
								Intent playlistLoadIntent = Audio150930_PlaylistManager
										.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this,
										autoPlayIntentId,
										playIntent,
										0);
								if (autoPlayIntent != null)
								{
									// With the cache service bound the download is requested
									// directly; otherwise an explicit DOWNLOAD intent starts the
									// service with the same uri and auto-play intent.
									if (audioCacheService != null)
									{
										audioCacheService.download(track.uri, false, true, autoPlayIntent);
									}
									else
									{
										Intent downloadServiceIntent = new Intent(
												"com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										downloadServiceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
										downloadServiceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
										downloadServiceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(downloadServiceIntent);
									}
									getAnalyticsEvent();
									getActivityTitleForAnalytics();
									Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case CACHE_MENU_GROUP_ID:
						if (playlist != null)
						{
							track = playlist.getItem(trackMenuId);
							if (track != null &&
									track.isCacheable() == true &&
									track.type.isLiveStream() == false)
							{
								// The same bound-or-intent split as play-and-cache, without
								// auto-play.
								if (audioCacheService == null)
								{
									Intent downloadServiceIntent = new Intent(
											"com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadServiceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
									downloadServiceIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
									startService(downloadServiceIntent);
								}
								else
								{
									audioCacheService.requestDownload(track.uri);
								}
							}
						}
						break;
					case CANCEL_CACHE_MENU_GROUP_ID:
						if (playlist != null && audioCacheService != null)
						{
							track = playlist.getItem(trackMenuId);
							if (track != null)
							{
								audioCacheService.cancelDownload(track.uri);
							}
						}
						break;
					case PLAY_MENU_GROUP_ID:
					case PLAY_MENU_BUTTON_GROUP_ID:
						playTrack(trackMenuId);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
						break;
					// Pause and stop act only when the service holds this list and the chosen row
					// is its current track.
					case PAUSE_MENU_GROUP_ID:
						if (audioService != null && playlist != null &&
								playlist.matches(audioService.getPlaylist()) == true &&
								playlist.isCurrentIndex(trackMenuId) == true)
						{
							audioService.startIndex = 0;
							audioService.setPlayOnStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case STOP_MENU_GROUP_ID:
						if (audioService != null && playlist != null &&
								playlist.matches(audioService.getPlaylist()) == true &&
								playlist.isCurrentIndex(trackMenuId) == true)
						{
							audioService.startIndex = 0;
							audioService.setPlayOnStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					// For the service's current track the playback position is also sought to 0;
					// for other tracks only the cached progress is reset. The list is redrawn only
					// when something was reset.
					case RESET_POSITION_MENU_GROUP_ID:
						if (audioService != null && playlist != null)
						{
							boolean reset = false;
							if (playlist.matches(audioService.getPlaylist()) == true &&
									playlist.isCurrentIndex(trackMenuId) == true)
							{
								audioService.startIndex = 0;
								audioService.setPlayOnStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getUri(trackMenuId), 0);
								}
								reset = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(trackMenuId), 0);
								reset = true;
							}
							if (reset)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case REMOVE_FROM_CACHE_MENU_GROUP_ID:
						if (playlist != null)
						{
							track = playlist.getItem(trackMenuId);
							if (track != null)
							{
								if (audioCacheService == null)
								{
									Intent downloadServiceIntent = new Intent(
											"com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
											this.getApplicationContext(), AudioCacheService.class);
									downloadServiceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", track.uri);
									startService(downloadServiceIntent);
								}
								else
								{
									audioCacheService.deleteCached(track.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				// Context menu title selected
				track = playlist.getItem(trackMenuId);
				if (track != null)
				{
					this.pendingItem = track;
					showDialog(DIALOG_WAIT);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		Intent serviceIntent;
		int id;
		if (view != null)
		{
			id = view.getId();
			// Play hands the service this list and starts it at the playlist's current index, or 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list it moves to the previous track itself;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isCurrentPlaylist() == true)
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylist() == true)
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling each on SHUFFLE. The
	 * service's list is shuffled only when its order differs from the local one, or when there is
	 * no local list. The mode is then stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		Playlist serviceList = null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needToShuffle = (playlist != null ? !serviceList.hasSameOrder(playlist) : true);
				if (needToShuffle)
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sequential uses the secondary tint and the plain shuffle icon; SHUFFLE keeps the current
	 * icon and switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorHost = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorHost != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorHost.setImageDrawable(getResources().getDrawable(R
							.drawable.ic_shuffle_black_24dp));
					indicatorHost.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorHost.setImageDrawable(getResources().getDrawable(R
							.drawable.ic_shuffle_black_24dp));
					indicatorHost.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, stores the mode
	 * under "REPEAT_MODE" and shows the toast when given one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * OFF and the default case use the plain icon in the secondary tint; ONE_TRACK uses the
	 * single-repeat icon and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorHost = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorHost != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicatorHost.setImageDrawable(getResources().getDrawable(R
							.drawable.ic_repeat_black_24dp));
					indicatorHost.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorHost.setImageDrawable(getResources().getDrawable(R
							.drawable.ic_repeat_one_black_24dp));
					indicatorHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorHost.setImageDrawable(getResources().getDrawable(R
							.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so ALL_TRACKS ends up in
					// the primary tint.
					indicatorHost.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorHost.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorHost.setImageDrawable(getResources().getDrawable(R
							.drawable.ic_repeat_black_24dp));
					indicatorHost.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio150930_activity_title);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * -1 means no swatch color, leaving the controls' background as it was; textColor goes on to
	 * applyThemeColors, where -1 again selects the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int intColor, int textColor)
	{
		if (intColor != -1)
		{
			toolbarColor = intColor;
			LinearLayout placeholder = (LinearLayout)findViewById(R.id.music_controls);
			if (placeholder != null)
			{
				placeholder.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad container is loaded again once a delayed ad load is signalled.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
