/*
 * Presents one audio playlist in a RecyclerView and drives playback through a bound AudioService
 * and download state through a bound AudioCacheService. The list comes either straight from
 * resource arrays or from Audio100936_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and answers with local broadcasts that PlaylistManagerReceiver turns into the shared
 * playlist field. That field is synced with the service's own list, so AudioServiceReceiver only
 * updates the seek bar, title and play/pause buttons while the service holds a matching list.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them again, so the two must stay paired. Playback commands go to the service as
 * startService intents built from the service's action strings, while repeat and shuffle modes
 * persist in shared preferences and override what a loaded list carries.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons and its own
 * row-click and context-menu listener for PlaylistAdapter, so the adapter built in refreshList
 * receives this three times. AndromoActivity supplies the lifecycle hooks overridden below
 * (content view, toolbar swatch, analytics names, parent reachability).
 */
public class Audio100936 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/* ========================= */
	/* === Private constants === */
	/* ========================= */

	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Managed dialog id: onCreateDialog inflates trackInfoView for it once, and onPrepareDialog
	 * refills that view from the trackInfo fields each time showTrackInfo calls showDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Managed dialog id for the spinner; showing it is what starts the metadata lookup, because
	 * onPrepareDialog for this id launches the task for pendingItem.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/* ======================= */
	/* === Receiver classes === */
	/* ======================= */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the activity's playlist matches the one loaded in the
		 * service, so events about some other list playing in the same service never touch this
		 * screen's controls.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// isCurrentPlaylistPlaying only compares lists; it is also true while the matching
			// list is stopped or paused, so Stopped and Paused broadcasts still get through.
			if (! isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name the enum lacks and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// supply a valid state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
					// Stopped resets the seek bar and time to 0:00, shows the play button and ends
					// the paused blinking; the seek bar is looked up again because onStop nulls
					// the cached reference.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked only when it is not already the no_track text, so a
						// "no track" placeholder survives a stop while a real track name is
						// cleared.
						if (statusText != null
								&& ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// updateUi reloads duration and position from the service and, while playing,
					// schedules progressUpdater to tick the seek bar every second.
					case Playing: {
						updateUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// During Preparing the pause button is already shown and the seek bar is
					// zeroed, so a track that is still buffering reads as started at 0:00 with the
					// service's now-playing text.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Paused leaves the time where it is and starts the blinker, which toggles the
					// current-time view on each run until stopBlinking makes it visible again.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// The list is rebound after every state broadcast, including states the switch
				// ignores, so rows drawn from playback state follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts are dropped until updateUi or the Stopped branch has found
				// the seek bar; the value is used both as progress and, formatted, as the time
				// text.
				if (seekBar != null) {
					final int position = intent.getIntExtra(
							"com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// A null or empty text becomes the no_track string. A non-empty text arriving
				// while the service is Stopped and the current title is not the placeholder
				// becomes "", matching what the Stopped branch shows; otherwise the text is shown
				// as sent.
				String titleText = intent
						.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				if (titleText != null && titleText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& ! statusText.equals(getString(R.string.no_track))) {
							titleText = "";
						}
					}
				}
				else {
					titleText = getString(R.string.no_track);
				}
				setTrackTitle(titleText);
			}
			else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
				/* Nothing needed. */
			}
			else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
				// The message is stored in statusText by setTrackTitle, and updateUi only rewrites
				// the title when the view is uncached or statusText is null or no_track, so an
				// error stays visible through later refreshes.
				final String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				/* Nothing needed. */
			}
			else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
				/* Nothing needed. */
			}
		}
	}

	/**
	 * Receives the answers to the LOAD, EXPAND and SAVE intents sent to
	 * Audio100936_PlaylistManager. The resulting list is not in the intent; it is fetched from the
	 * manager's static getLoadedPlaylist, so the broadcast only signals that it is ready.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isCurrent is taken before playlist is replaced, because it must compare the
				// service's list with the list this screen showed so far; a service holding no
				// list counts as current so it is handed the new one.
				final boolean isCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist()
										.matches(playlist));

				/* Merge back the saved repeat and shuffle modes. */
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes come from preferences first, so whatever modes the loaded file
				// carried are overwritten by the user's saved choices before anything else sees
				// the list.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Audio100936_PlaylistManager
						.getLoadedPlaylist();
				// A null result leaves the old list, the service and the screen untouched.
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist keeps the service's current track pointing at the same
					// item in the fresh list; when isCurrent is true the list is then set again
					// and startIndex reset.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writing the list back right after loading stores it with the merged repeat
					// and shuffle modes.
					savePlaylist();
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateUi();
					if (audioService != null) {
						// updateUi does not start the blinker, so a list that arrives while its
						// playback is paused has to restart blinking here.
						if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource arrays
				// instead; its result comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as PLAYLIST_LOADED, but without savePlaylist and updateUi:
				// expandPlaylist already asked the manager to save after expanding.
				final boolean isCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist()
										.matches(playlist));

				/* Merge back the saved repeat and shuffle modes. */
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Audio100936_PlaylistManager
						.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner is collapsed whether or not a list came back, because
				// expansion has finished either way.
				hideRefreshAction();
			}
			else if ("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* Nothing needed. */
			}
			else if ("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name follows the same valueOf rules as the service state; a missing
				// extra simply skips the switch.
				final String statusName = intent.getStringExtra(
						"com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only a failed expansion collapses the spinner; other error statuses
						// leave the refresh action as it is.
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records for every playlist item with the files on disk
	 * and with what the service is playing. The activity field must be set before execute, since
	 * doInBackground dereferences it at once; cancel from onStop stops the loop between items.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio100936 activity;

		@Override
		protected Object doInBackground(final Object[] segmentParams) {
			// The result travels to onPostExecute as a boxed Boolean and is true when any cache
			// record was changed and the list needs redrawing.
			boolean needsUpdate = false;
			// With no list or no bound cache service there is nothing to check and the task
			// reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return needsUpdate;
			}
			// Files are checked only while the cache storage can be used. Otherwise every fileExists below
			// stays false.
			final boolean storageReady = NetworkState.isStorageAvailable();
			// Connectivity and storage are sampled once, so every item in one pass is judged
			// against the same state.
			final boolean nowOnline = NetworkState.isConnected();
			// With a bound player the pass also syncs playing, streaming and paused states;
			// without it only files are reconciled.
			if (activity.audioService != null) {
				// When another list is playing, AudioItem.empty() is compared instead of the
				// service's item, so the item-level state updates below apply only to this list's
				// own current track.
				final boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
				final AudioItem currentAudioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int size = activity.playlist.size();
				for (int i = 0; i < size && ! isCancelled(); i++) {
					final AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						final String uri = audioItem.uri;
						final boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
						if (activity.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Two records mean "on disk": the downloaded flag (a pinned item) and
							// the DOWNLOADED state; each is checked against the real file
							// separately.
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (storageReady) {
									if (activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(activity
												.audioCacheService.getCachedPath(
														cacheItem.fileName)).exists();
									}
								}
								// A pinned item whose file is missing, or whose storage is
								// unavailable, loses its flag so the row no longer offers it
								// offline.
								if (! fileExists) {
									/* The cached file can't be used, so clear the pinned flag. */
									activity.audioCacheService.setItemFlag(uri, false);
									needsUpdate = true;
								}
							}
							else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (storageReady) {
									if (activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(activity
												.audioCacheService.getCachedPath(
														cacheItem.fileName)).exists();
									}
								}
								if (fileExists) {
									/* The downloaded file should be stored as a pinned item. */
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									/* Clear the status (the item is marked as downloaded but the file can't be found). */
									activity.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}

							// A queued item is only sent for download while online and only if it
							// is downloadable and not a live stream; stale PLAYING or STREAMING
							// marks are reset to STOPPED on every item but the service's current
							// one.
							final CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads are requested only while online, and only for
							// downloadable items that are not live.
							if (nowOnline && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(audioItem.uri);
								}
							}
							else if (cacheState ==
									CacheItem.CacheState.PLAYING ||
									cacheState ==
											CacheItem.CacheState.STREAMING) {
								if (! isCurrent || ! isCurrentItem) {
									/* If the playlist isn't current or the item is not the current item, clear the playing flag. */
									activity.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
						}
						// The current item's state is written from the service even if the cache
						// had no record for it; a stopped service leaves the record unchanged.
						if (isCurrent && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								needsUpdate = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								needsUpdate = true;
							}
						}
					}
				}
			}
			else {
				// Without a bound player only the file checks run: pinned items lose their flag if
				// the file is gone, and DOWNLOADED items are pinned or reset.
				final int size = activity.playlist.size();
				for (int i = 0; i < size && ! isCancelled(); i++) {
					final AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						final String uri = audioItem.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (storageReady) {
									if (activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(activity
												.audioCacheService.getCachedPath(
														cacheItem.fileName)).exists();
									}
								}
								// A pinned item whose file still exists needs no change, so it
								// skips needsUpdate.
								if (fileExists) {
									continue;
								}
								/* The cached file can't be used, so clear the pinned flag. */
								activity.audioCacheService.setItemFlag(uri, false);
							}
							else {
								// Items neither pinned nor DOWNLOADED are left alone and do not
								// count as a change.
								if (cacheItem.state !=
										CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								boolean fileExists = false;
								if (storageReady) {
									if (activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0) {
										fileExists = new File(activity
												.audioCacheService.getCachedPath(
														cacheItem.fileName)).exists();
									}
								}
								if (fileExists) {
									/* The downloaded file should be stored as a pinned item. */
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									/* Clear the status (the item is marked as downloaded but the file can't be found). */
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							needsUpdate = true;
						}
					}
				}
			}
			return needsUpdate;
		}

		@Override
		protected void onPostExecute(final Object result) {
			// onPostExecute runs on the main thread, and a task cancelled in onStop skips the
			// redraw even if it found changes.
			final Boolean needsUpdate = (Boolean) result;
			if (! isCancelled()) {
				if (needsUpdate) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/* ======================== */
	/* === Private variables === */
	/* ======================== */

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The list shown by the adapter. After onServiceConnected or syncServicePlaylist it can be the
	 * very object the service holds, so index and mode changes here are seen by the service.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; unbinding in onStop
	 * leaves it set, which is why its uses check for null rather than serviceBound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * True when the resource arrays describe a list that must be loaded or expanded through the
	 * playlist manager; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch not opened from the notification; refreshList or
	 * onServiceConnected consumes it once to start track 0.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	private TrackInfoTask loadTask;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu honours it and it is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; onCreate uses it to load the list without a cached
	 * copy, and onSaveInstanceState records its scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means the app name resource id has not been looked up yet.
	 */
	int appNameId = -1;
	/**
	 * Holds the pending ringtone kind (1 ringtone, 2 notification, 3 alarm) across the settings
	 * and permission round trips; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the track index of the pending request, set from the trackIndex argument; -1 means
	 * none.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Placeholder until applyThemeColors, run from onCreate and onToolbarSwatchReady, sets the
	 * real active and inactive colours.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is requested and cleared only in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound = false;

	private boolean contextRingtoneEnabled = false;
	private boolean contextNotificationEnabled = false;
	private boolean contextAlarmEnabled = false;
	private boolean contextShareEnabled = true;

	private boolean showShareAction = true;
	private boolean blinkingVisible = false;
	private final Handler handler = new Handler();
	private String statusText;
	private int rotation = -1;
	/**
	 * Track index requested by the launch intent's AutoPlayTrack extra; -1 means none and it is
	 * reset once consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These six strings fill the track info dialog in onPrepareDialog and are saved in the
	 * instance bundle, so the dialog reappears unchanged after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; saved as GettingTrackInfo so the lookup can resume
	 * after a restart, and cleared when it finishes or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Holds the text reported by the last stream lookup that failed with code -3 or -1;
	 * isNewBadHtml compares a uri against it to avoid querying that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the description in the track info dialog, captured on save and reapplied by
	 * a posted scrollTo once the dialog is laid out.
	 */
	int trackInfoScrollY;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The cast assumes the service returns a ServiceBinder in the same process; the
			// service instance is then taken from its serviceRef.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateUi();

			if (audioService != null) {
				// updateUi does not start the blinker, so reconnecting to a paused service with
				// this list restarts it here.
				if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist =
							audioService.getPlaylist();
					// An empty or missing service list receives this list without starting it, so
					// binding alone never begins playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
					}
					else {
						// A matching service list replaces the local one, so both sides share a
						// single object with the service's current index and state, and the
						// adapter is pointed at it.
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setPlayOnStart(false);
							final PlaylistAdapter adapter =
									((PlaylistAdapter) recyclerView.getAdapter());
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A track requested by the launch intent wins over plain autoplay. Both flags
					// are cleared so playback starts only once. refreshList consumes the same
					// flags if it gets there first. As there, autoplay never interrupts playback.
					final boolean isCurrent = playlist.matches(audioService.getPlaylist());
					// && binds tighter than ||: playback may start when the service is stopped, or
					// paused on a different list; a paused matching list or anything playing is
					// left alone.
					final boolean mayPlay = audioService.isStopped() || audioService.isPaused() && ! isCurrent;
					if (autoPlayTrack >= 0) {
						if (mayPlay) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart) {
						if (mayPlay) {
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			// The cache service is taken from the same binder pattern as the player; cacheBound
			// gates the unbind in onStop.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The shared cache file name is set before the activity's own cache file is merged in
			// with loadAndMerge.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio100936_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// loadTask is dropped with the connection so no task reference outlives the cache
			// service.
			loadTask = null;
		}
	};

	/**
	 * Reports whether the service holds a list matching this one, not whether audio is playing;
	 * false while either side is null.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.matches(audioService.getPlaylist());
	}

	/* Toggles the current time display while playback is paused. */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkingVisible ? View.VISIBLE : View.INVISIBLE);
				blinkingVisible = ! blinkingVisible;
			}
		}
	});

	/**
	 * Stopping the blinker could leave the time invisible mid-blink, so the view is forced visible
	 * afterwards; nothing happens until the time view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ticks the seek bar and time text once per second: it re-posts itself only while the service
	 * reports playing, so a pause or stop ends the loop, and onStop nulling seekBar ends it too.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has none; the time then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						final String timeText =
								TimeFormatter.format(position);
						setCurrentTime(timeText);
					}
					else {
						seekBar.setProgress(position);
						final String timeText = "0:00";
						setCurrentTime(timeText);
					}
					if (audioService.isPlaying()) {
						// Update again in 1 sec.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/* Hands the loaded playlist to the audio service, keeping its current track where possible. */
	private void syncServicePlaylist(final Playlist loaded) {
		// Nothing is handed over unless both the service and a loaded list exist.
		if (audioService != null && loaded != null) {
			final Playlist servicePlaylist =
					audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// A service playing some other list keeps that list, because the method returns
				// before setPlaylist. A service playing loaded keeps its current track below.
				if (servicePlaylist != loaded) {
					// A service playing some other list is left alone; only a service holding this
					// list, or none, receives the loaded copy.
					if (! servicePlaylist.matches(loaded)) {
						return;
					}
					// The service list's current index is kept when it still points at the
					// service's current item; otherwise the item is searched in the loaded list,
					// first as an item and then by uri. Example: service at index 4 but its
					// current item sits at index 2 of the loaded list, so targetIndex becomes 2.
					int targetIndex = servicePlaylist
							.getCurrentIndex();
					if (targetIndex == -1 || ! AudioItem
							.areSame(servicePlaylist
											.getItem(targetIndex),
									audioService
											.getCurrentItem())) {
						final AudioItem currentAudioItem =
								audioService
										.getCurrentItem();
						if (currentAudioItem != null) {
							targetIndex = loaded
									.indexOf(currentAudioItem);
							if (targetIndex == -1) {
								/* Attempt to match on the uri instead. */
								targetIndex = loaded.indexOfUrl(
										currentAudioItem.uri);
							}
						}
						else {
							targetIndex = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves the loaded list's own
					// current index unchanged.
					if (loaded.isValidIndex(targetIndex)) {
						loaded.setCurrentIndex(targetIndex);
					}
				}
				// The loaded list takes the service's playback state, so saveListPosition and the
				// rows report what the service is really doing.
				loaded.playerState =
						audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the adapter on first use with this activity as its three listeners and afterwards
	 * only swaps the list into it. It then restores the scroll position and consumes the autoplay
	 * flags, but only when the service is already bound; otherwise onServiceConnected consumes
	 * them.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio100936));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isCurrent = playlist.matches(audioService.getPlaylist());
				// Same rule as onServiceConnected: start only if the service is stopped, or paused
				// on a different list.
				if (audioService.isStopped() || audioService.isPaused() && ! isCurrent) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending autoplay the method returns early, leaving autoPlayOnStart
				// false as it already was.
				if (! autoPlayOnStart) {
					return;
				}
				final boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! isCurrent) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private void restoreListPosition() {
		// getPreferences stores the scroll index in a file private to this activity, apart from
		// the named file used for repeat and shuffle.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is saved; NO_POSITION (nothing fully visible) is stored as 0
		// so restoreListPosition scrolls to the top.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the position is on disk before the pause or
				// refresh that follows.
				editor.commit();
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields OFF, so the playlist and service in getRepeatMode are consulted
			// only when no preferences object is returned; a stored name the enum lacks makes
			// valueOf throw.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.RepeatMode getRepeatMode() {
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

	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as loadRepeatMode: a missing key yields SEQUENTIAL, and the fallbacks in
			// getShuffleMode apply only without a preferences object.
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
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
	private SharedPreferences getPrefs() {
		// Repeat and shuffle keys live in this named file, so they hold across launches and
		// override the modes of any list that is loaded.
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the local list and on the service's list, refreshes the indicator, persists
	 * the mode and shows message if it is not empty. Turning shuffle on reorders the local list at
	 * once.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Checked after the local shuffle: when both fields refer to one object the orders
			// already match and the list is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter and the local list through its field; the value
	 * is persisted under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only recolours the current drawable with the active colour, while SEQUENTIAL
			// and any other mode reset the icon and use the inactive colour.
			switch (shuffleMode) {
			case SEQUENTIAL: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon
			// and differs from OFF by colour alone.
			switch (repeatMode) {
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio100936.this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install, so only newer
		// releases need the system settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing with back goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Remembers the pending ringtone kind and track, then offers the system write-settings screen;
	 * its result arrives in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST. Declining or
	 * cancelling clears both pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					break;
				}
				default: {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Makes index current, hands the whole list to the service and starts the play action with
	 * that index. The index is set even when the adapter has no item there or the service is not
	 * bound, in which case nothing is started.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setPlayOnStart(false);
		final Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);

		startService(intent);

		// Dropping the cached title view makes updateUi treat the title as uncached and reload it
		// from the service for the new track.
		trackTitleView = null;
		// If the player is not bound yet the same play intent is used to bind, and
		// onServiceConnected refreshes the screen once the connection arrives.
		if (! serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateUi();
		}
	}

	private boolean isNewBadHtml(final String uri) {
		// False for a null uri or for the uri that failed last, so such streams are shown without
		// a new query.
		return (uri != null && ! uri.equals(lastBadHtml));
	}

	/* ========================================== */
	/* === Protected and overriding methods === */
	/* ========================================== */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio100936_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means no swatch colour; the control bar keeps its background, but the text colour is
		// still applied, and applyThemeColors treats a -1 text colour as "use the toolbar theme".
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// After the settings screen returns, the pending ringtone request resumes only if writing
		// is now allowed and both pending values are set; otherwise they are cleared.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {

			final SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				// The submenu item matching the saved repeat mode is checked; OFF and any unlisted
				// mode check repeat_mode_off.
				final Playlist.RepeatMode repeatMode2 = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode2) {
				case ONE_TRACK: {
					repeatModeId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					repeatModeId = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				final MenuItem repeatItemToCheck = repeatSubmenu.findItem(repeatModeId);
				if (repeatItemToCheck != null) {
					repeatItemToCheck.setChecked(true);
				}
			}
		}

		final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {

			final SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null) {
				final Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
				// SEQUENTIAL checks shuffle_mode_off and every other mode checks shuffle_mode_on.
				final int shuffleModeId = shuffleMode2 == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleItemToCheck = shuffleSubmenu.findItem(shuffleModeId);
				if (shuffleItemToCheck != null) {
					shuffleItemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share stays an always-visible action with its own icon when enabled and is removed from
		// the menu otherwise.
		if (showShareAction) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		/* If the playlist can be updated
		 * dynamically, add the refresh action. */

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		/* Show the menu action items. */
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		/* Check for action-bar items. */
		switch (item.getItemId()) {
		case R.id.refresh: {
			// The scroll position is saved before the list is rebuilt, so refreshList can scroll
			// back to it when the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			handled = true;
			buildEventKey();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio100936");
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		case R.id.share: {
			String listeningTo = "";
			// Sharing prefers the service's now-playing text, skipping the no_track placeholder,
			// and appends the uri of a streamable item; without a service track it falls back to
			// the list's current item.
			if (audioService != null && audioService.hasTrack()) {
				final String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 &&
						! currentTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, currentTitle);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStreamable()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = buildNowPlayingText(playlist.getCurrentItem());
			}
			// An empty text is replaced by the listening_to string with the app name, so the share
			// intent always carries text.
			if (listeningTo.length() == 0) {
				listeningTo = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}

			/* Invoke the Intent to share the contents. */
			final Intent shareIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			/* Add data to the intent, the receiving app will decide what to do with it. */
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					listeningTo);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.goto_current_track: {
			// This action always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		default: {
			break;
		}
		}
		// A handled action stops here; unhandled ones, including the shuffle entries, go on to the
		// base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Register for broadcast messages. */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio100936_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated control bar keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These bundle keys must match those written in onSaveInstanceState exactly, or the
			// values come back as null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text also restores statusText, which updateUi uses to decide
			// whether to overwrite the title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay an autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", - 1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is armed only for a fresh launch that did not come from the notification;
		// refreshList or onServiceConnected consumes it.
		autoPlayOnStart = (savedInstanceState == null && ! fromNotification);
		if (! Audio100936_PlaylistManager.isLoading(this)) {
			/* Check if the playlist can be updated dynamically. */
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio100936_track_types, R.array.Audio100936_track_files);
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, the one-day age allowed for the cached list; 0
			// is passed while track info is shown or being fetched.
			if (playlistExpandable) {
				/* Add the refresh action. */
				needRefreshAction = true;
				/* Load the saved playlist, allowing a cached copy up to a day old unless track info is being shown. */
				refreshPlaylist((! showingTrackInfo && ! gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
			}
			else {
				// A non-expandable list is built synchronously from the resource arrays, with the
				// saved modes, so no manager round trip or broadcast is needed.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio100936/playlist_46";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio100936_track_files,
						R.array.Audio100936_track_titles,
						R.array.Audio100936_track_descriptions,
						R.array.Audio100936_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			/* The playlist is still loading; for a new instance, determine expandability from the playlist resources. */
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio100936_track_types, R.array.Audio100936_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio100936_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text colour from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(- 1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// trackInfoView is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface di, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case TRACK_INFO_PROGRESS_DIALOG: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface di) {
					// Cancelling the spinner cancels the running lookup and clears pendingItem, so
					// a restart will not resume it, and removes the dialog so a fresh one is built
					// next time.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			final Intent serviceIntent = new Intent(
					"com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent in the bind intent, as in the other play intents built here.
			serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (! cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		/* Register receivers for events broadcast from various services. */

		if (audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter(
					"com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");

			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.seltatix.indiafmradios.Audio100936.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, playlistFilter);
			}
		}

		// updateUi runs before any binding completes, so the controls first show the unbound state
		// and are refreshed from onServiceConnected.
		updateUi();
	}

	private void savePlaylist() {
		// The manager receives only the file name; the list itself is handed over through the
		// static setLoadedPlaylist before the service starts.
		final Intent intent = new Intent(
				"com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.SAVE", null, this,
				Audio100936_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100936_" + "playlist.json");
		Audio100936_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		/* If the playlist is not expandable, it will already have been loaded from the default resources. */
		if (playlistExpandable) {
			AdHelper.reset();

			/* Expand or reload the playlist depending on its saved status. */
			final PlaylistStatus status = Audio100936_PlaylistManager.readStatus(
					this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	/**
	 * Asks the manager to load the saved JSON list if it is younger than livePlaylistMaxAgeMS; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void refreshPlaylist(final long livePlaylistMaxAgeMS) {
		final Intent intent = new Intent(
				"com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.LOAD", null, this,
				Audio100936_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100936_" + "playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", livePlaylistMaxAgeMS);
		startService(intent);
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the list from the resource arrays whose ids travel in the
		// intent, then save it under the same file name. The application context keeps the intent
		// free of the activity, and the spinner stays up until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING broadcast hides it.
		final Intent intent = new Intent(
				"com.seltatix.indiafmradios.Audio100936.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio100936_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio100936/playlist_46";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		/* Pass the old playlist to the playlist manager. */
		Audio100936_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio100936_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio100936_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio100936_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio100936_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100936_"+"playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void hideRefreshAction() {
		// Clearing startProgressWhenReady also cancels a spinner that was requested before the
		// menu existed.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void showRefreshAction() {
		// Without a menu item yet the request is remembered, and onCreateOptionsMenu shows the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here stores the scroll index and the list's state and current track whenever the
		// screen leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last value in
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio100936_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling the cached seek bar stops progressUpdater at its next run and makes updateUi
		// look the views up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// The metadata lookup is cancelled and the service reference dropped only here, as onStop
		// keeps them.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Context items carry the row index as their item id and the action kind as their group
		// id, as added in onCreateItemContextMenu.
		final int targetIndex = item.getItemId();
		if (targetIndex != - 1) {
			switch (item.getGroupId()) {
			case 1: { // Ringtone
				// Ringtone, notification and alarm each run only when their context option is
				// enabled, and first pass through the write-settings check.
				if (contextRingtoneEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(1, targetIndex);
					}
					else {
						requestWriteSettingsPermission(1, targetIndex);
					}
				}
				break;
			}
			case 2: { // Notification
				if (contextNotificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, targetIndex);
					}
					else {
						requestWriteSettingsPermission(2, targetIndex);
					}
				}
				break;
			}
			case 3: { // Alarm
				if (contextAlarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, targetIndex);
					}
					else {
						requestWriteSettingsPermission(3, targetIndex);
					}
				}
				break;
			}
			case 4: { // Share
				if (contextShareEnabled) {
					String listeningTo = null;
					Intent shareIntent = null;
					// The share text is built from the row's item; a missing list or item shows a
					// toast instead and no intent is started.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(targetIndex);
						if (audioItem != null) {
							listeningTo = buildNowPlayingText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}

							/* Invoke the Intent to share the contents. */
							shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");

							/* Add data to the intent, the receiving app will decide what to do with it. */
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
									listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: { // Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(targetIndex);
					if (audioItem != null) {
						// Showing the spinner dialog is what starts the lookup, through
						// onPrepareDialog for that id.
						pendingItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}
			case 11: { // Offline audio
				// Downloads the item and plays it once it is ready: a PLAY intent for this row is
				// wrapped in a PendingIntent that the cache service receives with the download.
				// Live streams and non-downloadable items are ignored.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(targetIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist p = playlist;
						final String title = audioItem.title;
						final Intent serviceIntent = new Intent(
								"com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
								targetIndex);
						serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
						if (p != null) {
							serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
									p.id);
						}
						serviceIntent.putExtra(
								"com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
								Audio100936_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE",
									title);
						}

						// The load PendingIntent is given with the play intent so the service can
						// fetch the saved list; both PendingIntents get their own IdGenerator
						// request code so one does not replace the other.
						final Intent playlistManagerIntent = Audio100936_PlaylistManager
								.createLoadIntent(this, "Audio100936_" + "playlist.json");
						final PendingIntent loadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), playlistManagerIntent, 0);
						serviceIntent.putExtra(
								"com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
								requestCode, serviceIntent, 0);

						if (autoPlayPendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent carrying the uri, the autoplay flag and
							// the PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true,
										autoPlayPendingIntent);
							}
							else {
								final Intent cacheIntent = new Intent(
										"com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
										autoPlayPendingIntent);
								startService(cacheIntent);
							}
							buildEventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio100936");
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			}
			case 12: { // Download audio
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(targetIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Same two routes as offline audio, but AUTOPLAY is false and no play
						// intent is attached.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.uri);
						}
						else {
							final Intent cacheIntent = new Intent(
									"com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: { // Cancel download
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(targetIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Play online has no body and falls through to play offline, so both start the row
			// through playTrackAt.
			case 14: { // Play online
			}
			case 15: { // Play offline
				playTrackAt(targetIndex);
				buildEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100936");
				break;
			}
			case 16: { // Pause
				// Pause and stop only act when the service holds this list and the row is
				// playable; the command goes to the service, not to the row.
				if (audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isPlayableAt(targetIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					final Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isPlayableAt(targetIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					final Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			case 18: { // Start over
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					// For the list the service holds, playback seeks to 0 and the stored progress
					// is cleared; for any other list only the stored progress is cleared. Either
					// way the rows are redrawn.
					if (isCurrentPlaylistPlaying() && playlist.isPlayableAt(targetIndex)) {
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(targetIndex), 0);
						}
						needsUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(targetIndex), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: { // Delete
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(targetIndex);
					if (audioItem != null) {
						// Deletion goes to the bound cache service directly, or through a DELETE
						// intent with the uri when it is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						}
						else {
							final Intent cacheIntent = new Intent(
									"com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			// Every group in the switch but the default reports the item as handled, even when its
			// checks left nothing to do.
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the share text: the title followed by the album, artist and year that are present in
	 * parentheses, then the uri for streamable items. Example: title "Song", album "A", artist
	 * "B", empty year gives "Song (A, B)". Without a title it uses the uri; with neither, an empty
	 * string goes into listening_to.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String audioTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbumName =
						(album != null && album.length() > 0);
				final boolean hasArtistName =
						(artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbumName || hasArtistName || hasYear) {
					title += " (";
					if (hasAlbumName) {
						title += album;
						if (hasArtistName) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtistName) {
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
				if (audioItem.isStreamable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				audioTitle = title;
			}
			else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					audioTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, audioTitle);
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while playing this screen's list, so a service playing some
		// other list leaves the play button visible.
		final boolean showPause = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updateUi() {
		// Redraws the control bar from the service. With a matching list it shows duration,
		// position and title and wires the seek bar; with another list or no service it resets
		// everything to 0:00 and no_track. It returns early while the control bar has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null) {
			if (isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when its view is uncached or statusText is null
					// or the placeholder, so a message set through setTrackTitle, such as an
					// error, is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText = "0:00";
					final int position = audioService.getPosition();
					if (position != - 1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeText);
					final int duration = audioService.getDuration();
					String totalTimeText = "0:00";
					if (duration != - 1) {
						totalTimeText = TimeFormatter.format(duration);
					}
					setTotalTime(totalTimeText);
					// This posts another progressUpdater run, so the one-second tick restarts
					// whenever the screen is refreshed while playing.
					if (audioService.isPlaying()) {
						// Update again in 1 sec.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						// Only user drags seek, and only on the list the service holds; on another
						// list the time text still follows the thumb.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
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
				stopBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		// Next and previous go to the service when it holds this list; otherwise only the local
		// cursor moves and the rows are redrawn, so nothing starts playing.
		switch (view.getId()) {
		case R.id.next: {
			if (isCurrentPlaylistPlaying()) {
				final Intent serviceIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case R.id.prev: {
			if (isCurrentPlaylistPlaying()) {
				final Intent serviceIntent = new Intent(
						audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case R.id.play: {
			if (audioService != null) {
				// Play always hands this list to the service and starts at its current index, or 0
				// without a list, replacing whatever the service had.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

				startService(serviceIntent);
				buildEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100936");
			}
			break;
		}
		case R.id.pause: {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;
		}
		case R.id.indicator_repeat: {
			final Playlist.RepeatMode mode = getRepeatMode();
			// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// the new mode.
			switch (mode) {
			case OFF: {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			default: {
				break;
			}
			}
			break;
		}

		case R.id.indicator_shuffle: {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the saved
			// mode.
			if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		}

		}
	}

	private void setTrackTitle(final String title) {
		// statusText is kept even when no title view exists, so it can be saved and restored
		// across rotation and consulted by updateUi.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Picks the active colour from toolbarTextColor, or from the toolbar theme when it is -1, and
	 * derives the inactive colour from that theme; without a toolbar theme both colours are equal.
	 * The shuffle and repeat indicators get the inactive colour here and are recoloured per mode
	 * by their update methods.
	 */
	private void applyThemeColors(final int toolbarTextColor) {
		if (toolbarTextColor == - 1) {
			final int toolbarThemeRef = ThemeUtils.resolveResourceId(Audio100936.this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(Audio100936.this,
						toolbarThemeRef));
			}
		}
		else {
			activeColor = toolbarTextColor;
		}
		inactiveColor = activeColor;

		final int toolbarThemeRef = ThemeUtils.resolveResourceId(Audio100936.this, R.attr.toolbar_theme);
		if (toolbarThemeRef != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils
					.obtainTheme(Audio100936.this, toolbarThemeRef), activeColor);
		}

		final ImageView playButton2 = (ImageView) findViewById(R.id.play);
		if (playButton2 != null) {
			playButton2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton2 = (ImageView) findViewById(R.id.pause);
		if (pauseButton2 != null) {
			pauseButton2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView2 = (TextView) findViewById(R.id.track_title);
		if (trackTitleView2 != null) {
			trackTitleView2.setTextColor(activeColor);
		}

		final TextView currentTimeView2 = (TextView) findViewById(R.id.time_current);
		if (currentTimeView2 != null) {
			currentTimeView2.setTextColor(activeColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView2 = (TextView) findViewById(R.id.time_total);
		if (totalTimeView2 != null) {
			totalTimeView2.setTextColor(activeColor);
		}
	}

	/**
	 * Remembers the request, then makes sure external storage may be written. Without that
	 * permission it asks for it, after a rationale dialog when the platform suggests one, using
	 * requestCode as the permission request code so onRequestPermissionsResult can resume. With
	 * permission it sets the sound at once and clears the pending values.
	 */
	private void handleRingtoneRequest(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The request code is read from pendingRequestCode when the button is
							// pressed, which still holds the requestCode stored above.
							ActivityCompat
									.requestPermissions(Audio100936.this,
											new String[]{
													Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Audio100936.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any
			// other code does nothing.
			switch (requestCode) {
			case 1: {
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private static boolean isExternalStorageMounted() {
		final String storageState = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts; read-only and other states are treated as
		// unavailable.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			return true;
		}
		return false;
	}

	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks storage, list, item, live-stream status and, for ringtones, telephony, each failure
	 * ending in a toast; otherwise SetRingtoneService receives the item, the list's folder and the
	 * sound type.
	 */
	private void setAsRingtoneOrSound(final int trackIndex, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Audio100936.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if (! hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Audio100936.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						final Intent setRingtoneIntent = new Intent(
								Audio100936.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra(
								"com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(
							Audio100936.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						Audio100936.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					Audio100936.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the ones handleRingtoneRequest used; pendingRingtoneType holds
		// the track index. An empty result array, as on cancellation, or a denial does nothing.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingRingtoneType,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}

		// The pending values are cleared after every result, including unknown codes passed to the
		// base class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	@Override
	public void onItemClick(final int targetIndex) {
		// Negative indexes, as for rows no longer bound, are ignored.
		if (targetIndex < 0) {
			return;
		}
		playTrackAt(targetIndex);
		buildEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100936");
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int targetIndex) {
		// Builds the context menu for one row with the row index as item id and the action kind as
		// group id, matching onContextItemSelected. Track info needs a real item, and the ringtone
		// entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(targetIndex)) {
			final AudioItem audioItem = playlist.getItem(targetIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, targetIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (contextRingtoneEnabled && hasTelephony()) {
				menu.add(1, targetIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled) {
				menu.add(2, targetIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled) {
				menu.add(3, targetIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, targetIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void showToast(final String message) {
		// One Toast is reused, so a new message replaces the text of one still showing instead of
		// queuing behind it.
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

	private String getRingtoneTypeLabel(final int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			id = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			id = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			id = R.string.alarm_sound;
			break;
		}
		default: {
			// Callers pass only the three RingtoneManager types, so any other value is a
			// programming error and throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(id);
	}

	private static String buildEventKey() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG: {
			// Nothing is filled unless showTrackInfo has marked the dialog as showing and the view
			// has been inflated.
			if (! showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView
					.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView infoText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoText != null) {
					infoText.setText(trackInfoArtist);
					infoText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoText != null) {
					infoText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoText != null) {
					infoText.setText(trackInfoAlbum);
					infoText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoText != null) {
					infoText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoText != null) {
					infoText.setText(trackInfoYear);
					infoText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoText != null) {
					infoText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			infoText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoText != null) {
					infoText.setText(trackInfoShoutcast);
					infoText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (infoText != null) {
					infoText.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView
					.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			infoText = (TextView) trackInfoView
					.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (infoText != null) {
					infoText.setText(trackInfoDescription);
					infoText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling at once would be cut to the old content height.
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
				if (infoText != null) {
					infoText.setVisibility(View.GONE);
				}
			}
			break;
		}
		case TRACK_INFO_PROGRESS_DIALOG: {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					final String uri = audioItem.uri;
					// A live stream whose uri matches the last failed lookup, or a null uri, is
					// shown at once without stream details instead of being queried again.
					if (! isNewBadHtml(uri)) {
						showTrackInfo(audioItem, TrackInfo.empty());
						break;
					}
					pendingItem = audioItem;
					final StreamInfoTask2.ResultListener callback = new StreamInfoTask2.ResultListener() {
						@Override
						public void onResult(final TrackInfo curTrackInfo) {
							// TrackInfo.empty() is compared by identity, so only that shared
							// instance or null count as "no stream details".
							if (curTrackInfo == null ||
									curTrackInfo == TrackInfo.empty()) {
								showTrackInfo(audioItem, TrackInfo.empty());
							}
							else {
								showTrackInfo(audioItem, curTrackInfo);
							}
						}

						@Override
						public void onError(final String text, final int code) {
							// Only codes -3 and -1 record the uri, so that stream isn't queried
							// again. onResult(null) follows and ends the lookup.
							if (code == -3 || code == -1) {
								lastBadHtml = text;
							}
						}
					};
					final StreamInfoTask2 task = new StreamInfoTask2(callback);
					currentTask = task;
					task.execute(new String[]{uri});
				}
				else {
					pendingItem = audioItem;
					final TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackMetadata curTrackInfo) {
							// showTrackInfo shows a live stream's status and clears artist, album
							// and year, so a file's tags give the item's own title and description.
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					};
					if (audioItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							// Asset paths are prefixed with the list's folder when it has one.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String targetUri = audioItem.uri;
							final String targetFolder = playlist != null ? playlist.folder : null;
							if (targetFolder != null && ! "".equals(targetFolder)) {
								targetUri = targetFolder + "/" + targetUri;
							}
							final AssetFileDescriptor assetFile = getAssets().openFd(targetUri);
							task.execute(new AssetFileDescriptor[]{assetFile});
						}
						catch (IOException e) {
							// A failed asset open clears the lookup state and reports the item's
							// uri in a toast posted through handler.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio100936.this,
												getString(R.string.metadata_error, audioItem.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						final StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Audio100936.this,
								getString(R.string.metadata_unable_to_query),
								Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	// The split-out track info helper TrackInfoFallbackRunnable reaches the activity's steps
	// through these.
	// Ends the lookup.
	void resetTrackInfo() {
		// Clearing both means onSaveInstanceState stores no GettingTrackInfo item, so a restart
		// will not resume the lookup.
		currentTask = null;
		pendingItem = null;
	}

	// The filled dialog starts at its top.
	void setDialogContent() {
		trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	void setProgressCheckerActive() {
	}

	/**
	 * Ends the lookup and posts the dialog work to handler, created with the activity, so the
	 * dialog fields change on its thread. The title gets the song title after a blank line when
	 * present, and the stream info lists status, listeners, peak, maximum and bitrate, one per
	 * line. Status 0 reads as offline and any other value as online, while artist, album and year
	 * are always cleared.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo track) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String streamInfo = "";
					if (track == null || track == TrackInfo.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						final String description = track.getSongTitle();
						final String divider = System.getProperty("line.separator");
						if (description.length() > 0) {
							trackInfoTitle = item.title + divider + divider
									+ description;
						}
						else {
							trackInfoTitle = item.title;
						}
						streamInfo = getString(track.status == 0 ?
								R.string.metadata_status_offline :
								R.string.metadata_status_online)
								+ divider +
								getString(R.string.metadata_current_listeners,
										track.currentListeners, track.uniqueListeners)
								+ divider +
								getString(R.string.metadata_peak_listeners,
										track.peakListeners)
								+ divider +
								getString(R.string.metadata_max_listeners,
										track.maxListeners)
								+ divider +
								getString(R.string.metadata_bitrate,
										track.bitrate);
					}

					trackInfoShoutcast = streamInfo;
					trackInfoDescription = item.description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

}
