/*
 * Shows one audio playlist as a RecyclerView track list with play, pause, previous, next, seek,
 * shuffle and repeat controls. Playback runs in AudioService, which the activity drives with start
 * intents and reaches directly through a bound connection. Local broadcasts from that service
 * update the controls, and AudioCacheService handles downloads. The list is loaded, expanded and
 * saved by Audio100912_PlaylistManager, with results coming back as local broadcasts that replace
 * the shared playlist field and sync it into the service. Services are bound and receivers
 * registered in onStart, then released in onStop. Shuffle and repeat modes persist in shared
 * preferences, and the row context menu leads into permission flows and track-info dialogs.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, which is why refreshPlaylistView passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio100912 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	// String resource id of the app name
	int appNameId = -1;

	// Checks parent activity availability
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Current playlist
	private Playlist playlist;

	// Toolbar color set by AndromoActivity
	private int toolbarColor;

	// Main streaming audio service
	private AudioService audioService;
	/**
	 * Set true in onServiceConnected and false in onStop and onServiceDisconnected; onStart and
	 * playTrackAt read it to decide whether bindService still has to be called.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so that onStart does not bind a second time while a
	 * connection is still pending; it is cleared only in onStop, and only when the service was
	 * actually bound.
	 */
	private boolean serviceBinding = false;

	// Main cache service
	private AudioCacheService audioCacheService;
	/**
	 * True between the cache service connecting and onStop or a disconnect; onStart binds only
	 * while it is false.
	 */
	private boolean cacheBound;

	// If playlist is played when first entering
	private boolean autoPlayPending;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra on a fresh launch, or -1 for none;
	 * refreshPlaylistView or onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Status text from media player service
	private String statusText;

	// Variables for tracking track info request
	volatile String lastBadHtml;
	private TrackInfoTask dialogTask;
	int trackInfoScrollY;				// For restoring scroll in track info dialog
	String trackInfoTitle;				// Show track info variables from background task
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;		// Track info description
	/**
	 * Cancelled with interruption and dropped in onStop, so a running cache sync never outlives
	 * the visible activity.
	 */
	private CacheSyncTask trackInfoAsyncTask;
	AudioItem trackInfoItem;				// Media item for which to get info
	/**
	 * Also cancelled with interruption when the progress dialog is cancelled and in onDestroy;
	 * fetchTrackInfo and clearTrackInfo null it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;			// Track info task for background request
	/**
	 * Saved in the instance state. While it is false, onPrepareDialog leaves dialog 2 unfilled,
	 * and a restore with it set makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;				// True if showing track info in a popup

	// If expanding playlist
	private boolean playlistExpandable;
	/**
	 * Set true when the activity hands over a non-configuration instance during recreation, and
	 * cleared again in every onPause.
	 */
	private boolean retainingInstance;

	// Player type from the podcast preferences
	private PlayerType streamType = PlayerType.STREAM;

	// Track list
	protected RecyclerView recyclerView;
	/**
	 * Holds the scroll position that saveListPosition writes to the "listIndex" preference and
	 * restoreListPosition scrolls back to.
	 */
	protected LinearLayoutManager layoutManager;
	// Refresh menu item (not set until the options menu is created)
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;	// Set if should start spinning refresh when menu item available
	private boolean needRefreshAction;		// True if should display refresh action

	// Toast reused for showing menu messages
	private Toast toast = null;

	// Color to use for controls and mode indicators
	private int activeColor = -536870913;
	/**
	 * Starts equal to activeColor; applyThemeColors replaces it with the theme's secondary colour,
	 * which then tints the shuffle and repeat indicators while they are off.
	 */
	private int inactiveColor = -536870913;

	// Flags for the context menu actions offered
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Each flag gates both the entry offered in onCreateItemContextMenu and the handling of that
	 * entry in onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Separate from shareMenuEnabled: this flag governs the share action in the options menu,
	 * while shareMenuEnabled governs the share entry in the row context menu.
	 */
	private boolean shareMenuVisible = true;

	// pendingRequestCode is one of the 3 Ringtone types below, or -1 if no pending action. pendingTrackIndex is the track
	// index or -1 if no pending action.
	private final static int PERMISSION_RINGTONE_REQUEST_CODE = 1;
	/**
	 * Codes 1 to 3 serve as runtime permission request codes, and onRequestPermissionsResult maps
	 * them to RingtoneManager types; 50 is the startActivityForResult code for the system
	 * write-settings screen.
	 */
	private final static int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private final static int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;
	private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Both pending values are set together when a sound request starts and reset to -1 on every
	 * outcome, whether granted, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Controls and info views
	private SeekBar seekBar;	// Seek bar
	/**
	 * Each view is looked up lazily the first time it is needed. trackTitleView and seekBar are
	 * nulled in onStop, and trackTitleView again in playTrackAt, so they are found afresh.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	// Blink timer for current time widget when paused
	private boolean titleBlinkOn = false;
	/**
	 * Each blinker tick flips currentTimeView between visible and invisible; it is started on the
	 * Paused state and stopped by resetTitleBlink, which leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after it is applied, so with titleBlinkOn first false the first
				// tick hides the time and the next one shows it again.
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Main UI update handler
	private final Handler handler = new Handler();

	/**
	 * A row tap with a negative index does nothing; any other index goes through playTrackAt,
	 * which moves the local cursor and starts the service on that track.
	 */
	@Override
	public void onItemClick(int index) {
		// Entire row clicked
		if (index < 0)
			return;
		// Play the track immediately
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100912");
	}

	/**
	 * Each entry's item id carries the track index and its group id names the action, and
	 * onContextItemSelected decodes both; the track-info entry, group Menu.FIRST + 5, is added
	 * only when the row's item exists.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		final AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Only offer ringtone if telephony exists on device
		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio100912_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;  // Tell AndromoActivity not to handle custom window colors
	}

	/**
	 * Class names of possible parent activities come from the string array resource rather than
	 * from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared static helper whether a parent activity of type "material" can be reached
	 * from here.
	 */
	@Override
	protected boolean isParentReachable() {
		// Look up activity based on type
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen's result is handled here. The result code is ignored and
	 * canWriteSettings is checked again instead; on success the saved pending request moves on to
	 * the storage permission step, and on refusal it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						// Got permission, ask file save permission
						requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// User said no, clear pending request
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
		}
		// Runs for every request code, including the write-settings one handled just above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		final int id = v.getId();
		if (id == R.id.play) {
			// Play does nothing until the service is bound. It hands the service this playlist and
			// sends the play action with the playlist's current index, or index 0 when there is no
			// playlist.
			if (audioService != null) {
				// Start playing
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				// Player type 0 is sent the same way in every start and play intent built by this
				// activity.
				intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100912");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent onPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(onPauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent onStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(onStopIntent);
			}
		}
		else if (id == R.id.prev) {
			// Check if bound to service
			if (isPlayingCurrentPlaylist()) {
				Intent onRewindIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(onRewindIntent);
			} else {
				// Service not playing this list, just move to the previous track and update
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent onNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(onNextIntent);
			} else {
				// Service not playing this list, just move to the next track and update
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Works as a two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL; each change shows a toast.
			Playlist.ShuffleMode shuffle = resolveShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				// Turn random on
				final String text = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
			} else {
				// Turn random off
				final String text = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Set next repeat mode and show toast about it
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String text = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, text);
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					text = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, text);
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					text = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, text);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id carries the track index and the group id carries the action; an id of -1 goes to
	 * the superclass. Groups Menu.FIRST + 10 to + 18 are decoded here the same way as the groups
	 * added in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		final int group = item.getGroupId();
		switch (group) {
			// The three sound cases share one path. If write-settings access is already granted,
			// which canWriteSettings reports as always true below API 23, the flow goes straight
			// to the storage permission; otherwise the user is first sent to the system settings
			// screen.
			case Menu.FIRST:  // Set ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSION_RINGTONE_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, index);
					}
				}
				break;

			case Menu.FIRST + 1:  // Set notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, index);
					}
				}
				break;

			case Menu.FIRST + 2:  // Set alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(PERMISSION_ALARM_SOUND_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, index);
					}
				}
				break;

			// The share text comes from formatNowPlaying for the selected row, and a zero-length
			// result falls back to "listening to" plus the app name; no chooser starts when the
			// item or playlist is missing.
			case Menu.FIRST + 3:  // Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String toSend = formatNowPlaying(selectedItem);
							if (toSend.length() == 0)
								toSend = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toSend);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Only stores the item and shows progress dialog 3; onPrepareDialog for that id starts
			// the actual lookup.
			case Menu.FIRST + 5:  // Get track info
				if (playlist == null)
					break;
				// Save track item and request info
				final AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					trackInfoItem = infoItem;
					showDialog(3);
				}
				break;

			// Builds a PendingIntent that plays this index on AudioService and hands it to the
			// cache service, which receives it together with the download request. Live streams
			// and items that cannot be downloaded are skipped.
			case Menu.FIRST + 10:	// Download and play
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(index);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// the platform reuses an existing PendingIntent when the code and intent
						// match even if the extras differ.
						final int autoPlayIntentRequestCode = IdGenerator.next();
						Playlist p = playlist;
						String playItemName = playItem.title;
						// Play Intent
						Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
						if (p != null)
							playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", p.id);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
								Audio100912_PlaylistManager.getActionPrefix());
						if (playItemName != null && !playItemName.isEmpty())
							playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", playItemName);
						// Load Playlist Intent
						Intent loadIntent = Audio100912_PlaylistManager
								.createLoadIntent(this, "Audio100912_playlist.json");
						// A second PendingIntent, built from the manager's load intent for the
						// saved playlist file, travels inside the play intent as an extra.
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								autoPlayIntentRequestCode, playIntent, 0);
						// If no PendingIntent could be made, a toast is shown and the download is
						// never requested.
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						// Download the track, then play it
						if (audioCacheService != null) {
							audioCacheService.download(playItem.uri, false, true, autoPlayIntent);
						} else {
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", playItem.uri);
							intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
							intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio100912");
					}
				}
				break;

			// Follows the same two paths as download-and-play but with AUTOPLAY false; a bound
			// cache service gets requestDownload instead.
			case Menu.FIRST + 11:	// Download only
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", downloadItem.uri);
							intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.requestDownload(downloadItem.uri);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no start-intent fallback as there
			// is for download and delete.
			case Menu.FIRST + 12:	// Cancel download
				if (playlist == null || audioCacheService == null)
					break;
				AudioItem cancelItem = playlist.getItem(index);
				if (cancelItem != null)
					audioCacheService.cancelDownload(cancelItem.uri);
				break;

			// Both groups behave exactly like a row tap, including the analytics event.
			case Menu.FIRST + 13:	// Play
			case Menu.FIRST + 14:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100912");
				break;

			// Pause acts only when the service's playlist matches this one and the chosen row is
			// the current track; for any other row nothing happens.
			case Menu.FIRST + 15:	// Pause
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index))
							changed = true;
						if (changed) {
							audioService.startIndex = 0;
							audioService.setPlayOnStart(false);
							Intent onPauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(onPauseIntent);
						}
					}
				}
				break;

			case Menu.FIRST + 16:	// Stop
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index))
							changed = true;
						if (changed) {
							audioService.startIndex = 0;
							audioService.setPlayOnStart(false);
							Intent onStopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(onStopIntent);
						}
					}
				}
				break;

			// On the current track of the playing list, rewind seeks the service to 0 and also
			// zeroes the cached progress. On any other row only the cached progress is zeroed,
			// which needs the bound cache service, and the rows are redrawn only if something
			// changed.
			case Menu.FIRST + 17:	// Rewind
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index))
							changed = true;
						if (changed) {
							audioService.startIndex = 0;
							audioService.setPlayOnStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy, either directly through the bound cache service or with a
			// DELETE start intent carrying the URI.
			case Menu.FIRST + 18:	// Delete download
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCached(deleteItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Returns true for every decoded group, even when a feature flag stopped the action from
		// running.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Call parent class
		super.onCreate(savedInstanceState);

		// Create broadcast local receiver manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio100912_activity_title);

		// Inflate media controls
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			// Set layout
			v.setLayoutResource(R.layout.music_controls);
			// Inflate it
			v.setInflatedId(View.NO_ID);
			final View view = v.inflate();
			// If inflation yields nothing, the stub is hidden so the control area takes no space.
			if (view == null)
				v.setVisibility(View.GONE);
		}

		// Set listener for controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		// Bind layout manager to recyler view for displaying the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up the app name id
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		// Restore instance state if necessary
		boolean needNewestList = false;
		// Every key read here must match the key written in onSaveInstanceState, including the
		// spelling "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Get last bad HTML web page
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Get track info item for which background task was running
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running when state was saved forces the newest playlist: maxAge
			// becomes 0 below.
			if (trackInfoItem != null)
				needNewestList = true;
			// Get track info from last request if any
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Last status text set
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once, before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			// Whether refresh action needs progress spinner
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get track index parameter, if any
		boolean fromNotification = false;	// If was called from tapping notification
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is read only on a fresh launch, so recreation after rotation
			// never starts the track again.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: launched normally gives true, so the first track may start once the list and
		// service are ready; recreated, or opened from the notification, gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Load main playlist
		if (!Audio100912_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio100912_track_types, R.array
					.Audio100912_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Needs newest list unless a track info popup or request is being restored
				long maxAge = !showingTrackInfo &&
						!needNewestList ? 86400000 : 0;
				loadPlaylist(maxAge);
			} else {
				// No expansion needed, just load the arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same playlist id that expandPlaylist uses, so both the synchronous build and the
				// manager build describe the same list.
				expander.id = "Audio100912/playlist_33";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio100912_track_files, R.array
								.Audio100912_track_titles, R.array.Audio100912_track_descriptions,
						R.array.Audio100912_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = resolveShuffleMode();
				loaded.repeatMode = resolveRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				// The build runs synchronously, so the list view is populated before onStart binds
				// the service.
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else {
			// Loading in background
			if (savedInstanceState == null) {
				// On recreation during a background load, these flags already came from the saved
				// bundle, so they are recomputed only on a fresh launch.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio100912_track_types,
						R.array.Audio100912_track_files);
			}
			// When the load in progress is an expansion, the refresh spinner is turned on, or
			// queued until the menu exists.
			if (Audio100912_PlaylistManager.isExpanding(this)) {
				// Refreshing - switch progress on
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add banner ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get default display rotation at startup
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Keeps the display rotation as it was when the screen was created.
		if (display != null)
			displayRotation = display.getRotation();

		// Set default control colors from the toolbar theme
		applyThemeColors(-1);
	}

	// The split-out track info helpers (TrackInfoCallback, ClearTrackInfoTask) call these three
	// steps by the names they give them.

	// Ends the lookup.
	void clearTrackInfo() {
		// Ends the lookup without cancelling the task or closing any dialog.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The filled dialog starts at its top.
	void refreshTrackInfoView() {
		// Resetting the stored scroll makes onPrepareDialog scroll the description back to the
		// top.
		trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	void updateTrackInfoDisplay() {
	}

	/**
	 * Managed dialogs: id 2 shows the track info result and id 3 is the progress shown while it is
	 * fetched. Each one is created once and kept until removeDialog, while onPrepareDialog runs on
	 * every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:  // Show track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Clearing the flag on OK or cancel stops the dialog from being
								// filled again or restored after recreation.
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
			case 3:  // Getting track info
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running lookup, clears its fields
				// and destroys dialog 3, so the next request builds a fresh one. If no task is
				// set, the dialog is just dismissed.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu: this adds items to the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When hidden, the share action is removed from the inflated menu completely rather than
		// just hidden.
		if (shareMenuVisible) {
			// Set the share icon
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists so the spinner can be started on
		// it; a start requested before the menu existed is carried out now.
		if (needRefreshAction) {
			// Keep track of refresh menu item and start progress if activated
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Goes to the base activity's three-argument overload, which receives the inflater as
		// well.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same layout used in onCreate once the base activity signals a
		// delayed ad load.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Interrupts any running lookup so it cannot report back to a destroyed activity; the
		// service reference is dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffle;
		Playlist.RepeatMode repeat;
		// Handle item selection
		switch (item.getItemId()) {
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Prefers the service's now-playing text unless it is the no_track placeholder, and
			// appends the item URI when it is shareable. Failing that, the local current item is
			// formatted, and an empty result falls back to the app name.
			case R.id.share:
				// Send a message with the title of the currently playing track
				String toSend = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						toSend = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isShareable()) {
							if (toSend.length() > 0)
								toSend += " ";
							toSend += item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem item2 = playlist.getCurrentItem();
					toSend = formatNowPlaying(item2);
				}
				if (toSend.length() == 0)
					toSend = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toSend);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle cases leave handled false, so the superclass also receives the item
			// after the mode changes.
			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				break;
			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				break;
			// Each repeat choice applies only when a playlist exists; otherwise the item goes to
			// the superclass unhandled.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent onStopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(onStopIntent);
				}
				handled = true;
				break;
			// The scroll position is saved before expansion because refreshPlaylistView scrolls
			// back to it once the expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio100912");
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes the list position and player state each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Track info dialog shown, fill in a template
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// Set the view contents from last track info result
			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));

			// Artist info is shown with its heading and line only if artist name was found
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}

			// Album information
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}

			// Year information
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}

			// Shoutcast status information
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}

			// Track description is only shown if it exists
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the view has been laid out;
					// trackInfoScrollY comes from the saved state or from a reset to 0.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id
							.scrollview);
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

		} else if (id == 3) {
			// Getting track info
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Get stream meta info unless the same URL already failed
					boolean needInfo = isDifferentFromLastBad(item.uri);
					if (needInfo) {
						trackInfoItem = item;
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else {
						fetchTrackInfo(item, TrackInfo.empty());
					}
				} else {
					// Read meta data from the track file
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoCallback(this, item);
					// Assets are read through a file descriptor. Example: folder "music" and uri
					// "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3" as it
					// is.
					if (item.isAsset()) {
						// Local asset
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String uriToOpen;
							// Asset folder should be considered part of uri when opening asset file
							if (assetFolder == null || "".equals(assetFolder)) {
								uriToOpen = uri;
							} else {
								uriToOpen = assetFolder + "/" + uri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriToOpen)});
						} catch (IOException e) {
							e.printStackTrace();
							// Clear trackInfoTask and trackInfoItem
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ClearTrackInfoTask(this, item));
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem searchItem;
		SubMenu searchSubMenu;
		MenuItem checkItem;

		// Check the track order menu item
		searchItem = menu.findItem(R.id.shuffle_mode);
		// The checked shuffle and repeat sub-items are recomputed from resolveShuffleMode and
		// resolveRepeatMode each time the menu opens.
		if (searchItem != null) {
			searchSubMenu = searchItem.getSubMenu();
			if (searchSubMenu != null) {
				Playlist.ShuffleMode shuffle = resolveShuffleMode();
				checkItem = searchSubMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}

		// Check the repeat menu item
		searchItem = menu.findItem(R.id.repeat_mode);
		if (searchItem != null) {
			searchSubMenu = searchItem.getSubMenu();
			if (searchSubMenu != null) {
				Playlist.RepeatMode repeat = resolveRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// OFF has no case, so it keeps the repeat_mode_off default set above.
				switch (repeat) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				checkItem = searchSubMenu.findItem(itemId);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, the request code is mapped to a RingtoneManager type and the sound is set for
	 * pendingTrackIndex. The pending values are cleared on every path, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		int type = -1;

		switch (requestCode) {
			case PERMISSION_RINGTONE_REQUEST_CODE:
			case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
			case PERMISSION_ALARM_SOUND_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					switch (requestCode) {
						// The default label sits with the ringtone case, though the outer switch
						// only lets codes 1 to 3 reach this point.
						default:
						case PERMISSION_RINGTONE_REQUEST_CODE:
							type = RingtoneManager.TYPE_RINGTONE;
							break;

						case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
							type = RingtoneManager.TYPE_NOTIFICATION;
							break;

						case PERMISSION_ALARM_SOUND_REQUEST_CODE:
							type = RingtoneManager.TYPE_ALARM;
							break;
					}
					setAsSound(pendingTrackIndex, type);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react: an EXPANDED status expands again and a SAVED status reloads
		// with the 86400000 ms age limit; any other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio100912_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Call the superclass method first
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being replaced by a recreation; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// An item is saved only while its lookup is running, and on restore it forces the newest
		// playlist.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Save last bad HTML web page
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Preserve track info if showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// field keeps its old value and is not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Whether refresh action needs progress spinner
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Call the superclass method first
		super.onStart();

		// Read the player type
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not already bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; audioService stays unset until
			// audioServiceConnection's onServiceConnected runs.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Install the audio service receiver if possible
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Install the set ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Install the playlist manager receiver if possible
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Sets the controls from whatever service reference is held now; the connection callback
		// runs this again once binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is written back to its file on stop unless the manager is already
		// saving.
		if (playlistExpandable && !Audio100912_PlaylistManager.isSaving(this))
			savePlaylist();

		// Cancel cache sync task if still running
		if (trackInfoAsyncTask != null) {
			trackInfoAsyncTask.cancel(true);
			trackInfoAsyncTask = null;
		}

		// Unbind from the service if necessary
		if (serviceBound) {
			// Both flags are reset so the next onStart binds the audio service again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Remove the receivers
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

		// Release controls
		trackTitleView = null;
		seekBar = null;

		// Turn off refresh spinner
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark) {
		// -1 means no swatch was found; the controls background stays as it was, and only the
		// control colours are updated.
		if (primaryColor != -1) {
			// Got swatch
			toolbarColor = primaryColor;

			// Update control color
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(primaryColorDark);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call the superclass
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M); on earlier versions write access to
		// system settings is treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Moves the local cursor even without a service, but playback starts only when both the
	 * adapter's item at that index and the service exist. If the service is not bound yet, it is
	 * bound with the same play intent and the UI catches up in the connection callback.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// Start playing
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Nulling the title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private boolean hasTelephony() {
		final TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means none.
		return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the pending request first, because the rationale dialog and
	 * onRequestPermissionsResult read it back later.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check if the File Save permission is already available.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is missing and must be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide additional rationale to the user if the permission was not granted
				// and the user would benefit from additional context for the use of the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio100912.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dialog cancelled, abort the pending request
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// File Save permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// File Save permission already granted, set the sound
			switch (requestCode) {
				case PERMISSION_RINGTONE_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_ALARM_SOUND_REQUEST_CODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this app's package; the answer comes back through
	 * onActivityResult with code 50, where canWriteSettings is checked again.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// When activity returns, if canWriteSettings() is true, writing will be permitted, otherwise not
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dialog cancelled, abort the pending request
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * True only while the service is bound and its playlist matches this activity's playlist;
	 * broadcasts, the seek bar and the play/pause state are all gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present for a ringtone. Only then does SetRingtoneService receive the
	 * item, its folder and the type, and SetRingtoneReceiver gets its broadcasts.
	 */
	private void setAsSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			final String typeString = getSoundTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast
					.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index))
			item = playlist.getItem(index);
		if (item != null) {
			// Live streams cannot be set as a sound
			if (item.type.isLiveStream()) {
				final String typeString = getSoundTypeLabel(type);
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast
						.LENGTH_LONG).show();
				return;
			}
			// Check if Wi-Fi only
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it and
		// later comparisons with no_track see it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Describes the playlist without adding tracks and hands it to the manager through the static
	 * setCurrentPlaylist. The intent carries the four array resource ids, the file name and a
	 * request to save after expanding. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		// Get the intent
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100912.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio100912_PlaylistManager.class);
		// Describe the playlist to expand
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio100912/playlist_33";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio100912_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio100912_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio100912_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio100912_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio100912_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				"Audio100912_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Turn progress on
		startRefreshProgress();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. The scroll position
	 * is restored, and a pending auto-play runs only when the playlist and service both exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio100912));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 with the service stopped plays track 3, while a service
			// playing or paused on this same list is left alone. The request is used up either
			// way.
			if (autoPlayTrack >= 0) {
				boolean bound = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !bound))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;  // Only auto-play once, even if service bound
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean bound = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !bound))
					playTrackAt(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The local list is reshuffled when shuffle turns on. The service's list is reshuffled only
	 * when there is no local list or its order differs from the local one. The mode is then saved
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
		Playlist p;

		// Update local object if possible
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Save value in AudioService if possible
		p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = shuffle;
			// Regenerate the service playlist when switching to shuffle mode
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				boolean regenerate;
				if (playlist != null)
					regenerate = !p.hasSameOrder(playlist);
				else
					regenerate = true;
				if (regenerate)
					p.shuffle();
			}
		}

		// Set shuffle mode indicator
		updateShuffleIndicator(shuffle);

		// Save value in preferences
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", shuffle.name());
				preferencesEditor.commit();
			}
		}

	    // Show message
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * One Toast object is reused, so rapid taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The mode goes to the service, the local list, the indicator and the REPEAT_MODE preference,
	 * in that order.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIndicator(repeat);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeat.name());
				preferencesEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void restoreListPosition() {
		// Restore list index if present
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		// Save list index and player state
		if (layoutManager != null) {
			// No fully visible row gives -1, which is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// The rotation value of the display when this activity is first displayed.
	private int displayRotation = -1;

	/**
	 * With -1, the active colour becomes the toolbar theme's text colour; if the theme attribute
	 * does not resolve (0), activeColor keeps its previous value. The inactive colour is the
	 * theme's secondary colour derived from the active one, and it tints only the shuffle and
	 * repeat indicators.
	 */
	private void applyThemeColors(int primaryDarkColor) {
		// -1 means no color was given, derive the control color from the toolbar theme
		if (primaryDarkColor == -1) {
			final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryDarkColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
				activeColor = primaryDarkColor;
			}
		} else {
			activeColor = primaryDarkColor;
		}
		inactiveColor = activeColor;
		final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), activeColor);
		}

		// Media controls
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Mode indicators
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * The play button hides and the pause button shows only when playing is true and the service
	 * is on this list; otherwise the reverse.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlayingCurrentPlaylist())
			playing = true;
		else
			playing = false;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: title "Song" and artist "Band" with no album or year give "Song (Band)", then the
	 * URI if the item is shareable, all wrapped in the listening_to string. With no title only the
	 * URI is used, and with a null item the wrapper gets an empty text.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// Just show all that are available
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isShareable()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				// Just show URL
				text = item.uri;
				if (text == null || text.length() <= 0)
					text = "";
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Shuffle on keeps the current drawable and uses the active tint; any other mode resets the
	 * icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the active tint,
	 * while OFF and any other value use the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeat) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stops blinking and forces the time visible, but only once the time view has been found.
	 */
	private void resetTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The refresh item expands its action view when it exists. Otherwise a flag is left for
	 * onCreateOptionsMenu, and it is also saved across recreation.
	 */
	private void startRefreshProgress() {
		// If action item, show activity
		// Else wait until action button is shown
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Listeners may call this from a background task's callback. The handler was created with the
	 * activity, so the posted work closes the progress dialog, fills the fields and opens dialog 2
	 * on the UI thread.
	 */
	void fetchTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		// Show the track info popup on the UI thread
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
	}

	/**
	 * When real info exists, the title gets two line breaks and the stream's song title if that is
	 * non-empty, and the status text lists state, listeners, peak, maximum and bitrate, one per
	 * line. Artist, album and year are emptied, so those sections stay hidden. The empty check
	 * compares by reference with TrackInfo.empty().
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
		String shoutcastText;
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// Title of the item followed by the song title from the stream, if any
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
			shoutcastText = getString(trackInfo.status != 0 ? R.string
					.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator + getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
					lineSeparator + getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners) + lineSeparator + getString(R.string
							.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Description is part of AudioItem, not track info
		trackInfoDescription = item.description;
	}

	/**
	 * A null string counts as not different, so no server query is made for it.
	 */
	private boolean isDifferentFromLastBad(String s) {
		if (s != null && !s.equals(lastBadHtml)) {
			// Get the meta data from the server for the new station
			return true;
		} else {
			// Bad HTML already tried
			return false;
		}
	}

	/**
	 * If the service holds a different playlist object that does not match, it keeps that list and
	 * nothing changes. When it matches, the service's current track is found in the new list by
	 * item, then by URL, and made current there. In both remaining cases the new list takes the
	 * service's state and is handed to it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist q = audioService.getPlaylist();
			if (q != null) {
				Playlist.checkState();
				// The service's track is carried over only when its playlist is a different
				// instance from the new list but still matches it. If it is the same instance,
				// the new list keeps its own current index.
				if (q != newPlaylist) {
					if (!q.matches(newPlaylist))
						return;
					// Find the track the service is on in the new playlist
					int index = q.getCurrentIndex();
					// Example: if the service's list index is -1, or its item there is not the
					// item the service is actually playing, the playing item is looked up in
					// newPlaylist and the index becomes whatever that search finds, or -1.
					if (index == -1 || !AudioItem.areSame(q.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(playingItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(resolveShuffleMode());
		updateRepeatIndicator(resolveRepeatMode());
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than inside the
	 * intent; the intent carries only the SAVE action and file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100912.PlaylistManager.action.SAVE", null, this,
				Audio100912_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100912_playlist.json");
		Audio100912_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads on to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100912.PlaylistManager.action.LOAD", null, this,
				Audio100912_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100912_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		/**
		 * Every intent is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive play state changed events
			final String action = intent.getAction();
			// Broadcasts from the service are ignored whenever it is not playing this activity's
			// list.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, or valueOf
				// throws.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking the title field
						if (blinker != null)
							blinker.start();
						break;
					// Stopped resets the seek bar and the time and stops blinking; the title is
					// blanked unless it already shows the no_track placeholder.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}
				// Rows are redrawn after every state change so their per-track indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, from onStop until
				// updatePlaybackUi finds it again.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a non-empty one is blanked while
				// the service is stopped, unless the title already shows the placeholder.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				// A broadcast error message replaces the track title; an error without a message
				// is ignored.
				if (msg != null)
					setTrackTitle(msg);
			}
		}

	}


	private AudioServiceReceiver audioServiceReceiver;	// Get playing ID broadcasts
	private Audio100912.SetRingtoneReceiver setRingtoneReceiver;	// Set audio item action completed
	private Audio100912.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;	// Local broadcast manager instance

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder hands over the service through serviceRef, which may give null, hence the
			// null checks that follow.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			// Reconnecting to a service paused on this list resumes the blinking time display.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				// Start blinking the title field
				if (blinker != null)
					blinker.start();
			}

			// Check if running the same list or a different list was started before
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that matches this one replaces the local list, so
				// its current track and state carry over. One that does not match is left alone,
				// and a missing or empty one is replaced by the local list.
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// Got a saved playlist
					boolean replace = playlist.matches(p);
					if (replace) {
						// Replace playlist with the previously playing one
						playlist = p;
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				} else {
					// No previous playlist, give the service the current one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
				}
				// As in refreshPlaylistView, auto-play starts only when the service is stopped, or
				// paused on a different playlist.
				boolean mayStart = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayStart)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;  // Only auto-play once
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayStart)
						playTrackAt(0);	// Start at top
					autoPlayPending = false;
				}
			}

			// Update the indicator icons
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the audioService reference and serviceBinding stay
			// as they were.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			// The current cache file name is set before the per-activity cache file is loaded and
			// merged into it.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio100912_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Losing the cache service also drops the dialogTask reference.
			dialogTask = null;
		}

	};

	/**
	 * Reconciles each cache entry of the playlist with the files on disk and with the player's
	 * state, off the UI thread, and reports whether anything changed. The activity field must be
	 * set before execute, since doInBackground reads the playlist and both services through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio100912 activity;

		@Override
		protected final Object doInBackground(Object [] objects) {
	        Playlist playlist = activity.playlist;
	        if (playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
	        	return Boolean.valueOf(false);
	        }
	        // Update items in background
	        boolean updated = false;
	        final boolean wifiOK = NetworkState.isWifi();
	        final boolean cellOK = NetworkState.isMobileConnected();
	        if (activity.audioService != null) {
	        	boolean haveAudioService = activity.playlist.matches(activity.audioService.getPlaylist());
	        	// When the service is on another list, an empty item stands in, so no row counts
	        	// as the current one.
	        	AudioItem currentItem = haveAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
	        	int len = activity.playlist.size();
	        	for (int i = 0; i < len && !isCancelled(); ++i) {
	        		AudioItem item = activity.playlist.getItem(i);
	        		if (item != null) {
	        			String uri = item.uri;
	        			boolean isCurrentItem = false;
	        			if (item.isSameAs(currentItem))
	        				isCurrentItem = true;
	                    // A flagged entry loses its flag when no cached file is found. An
	                    // unflagged DOWNLOADED entry becomes flagged when its file exists and NONE
	                    // when it does not.
	                    if (activity.audioCacheService.hasItem(uri)) {
	                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	        		        if (cacheItem.downloaded) {
	        			        // Flagged item is kept only if its local file exists
	        			        boolean exists = false;
	        			        // The file is checked only when wifiOK is set and the entry has a
	        			        // non-empty file name; otherwise exists stays false.
	        			        if (wifiOK && activity.audioCacheService != null &&
	        			        		cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	        			            final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
									exists = file.exists();
	        			        }
	        			        if (!exists) {
	        			        	// Clear flag and update GUI
	        			        	activity.audioCacheService.setItemFlag(uri, false);
	        			        	updated = true;
	        			        }
	        				} else {
	                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean exists = false;
	                                if (wifiOK && activity.audioCacheService != null &&
	                                		cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
	                                    final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										exists = file.exists();
	                                }
	                                if (exists) {
	                                	// Set to flagged
	                                	activity.audioCacheService.setItemFlag(uri, true);
	                                } else {
	                                	// Set to none and update GUI
	                                	activity.audioCacheService.setItemStatus(uri,
	                                			CacheItem.CacheState.NONE);
	                                }
	                                updated = true;
	                            }
				            }
	                        CacheItem.CacheState curState = cacheItem.state;
	                        // A QUEUED entry starts downloading on a mobile connection, provided
	                        // the item is downloadable and not a live stream.
	                        if (cellOK && curState == CacheItem.CacheState.QUEUED) {
                                // Download the item
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.requestDownload(item.uri);
	                        } else if (curState == CacheItem.CacheState.PLAYING ||
	        		                curState == CacheItem.CacheState.STREAMING) {
	        		            // Set to STOPPED if player is not running
	        		            if (!isCurrentItem || !haveAudioService) {
	        		            	activity.audioCacheService.setItemStatus(uri,
	                                		CacheItem.CacheState.STOPPED);
		        		            updated = true;
	        		            }
	        		        }
	                    }
	                    // The current item's entry follows the player: streaming and playing
	                    // becomes STREAMING, playing a local file becomes PLAYING, and paused
	                    // becomes PAUSED. A stopped player leaves the entry unchanged.
	                    if (isCurrentItem && haveAudioService) {
							// Update the state of the active player
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									// Streaming and playing
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									// Local file and playing
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								// Paused
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								updated = true;
							}
					    }
	        		}
	        	}
	        }
	        else {
	        	// No audio service, only check the downloaded files
	        	int len = activity.playlist.size();
	        	for (int i = 0; i < len && !isCancelled(); ++i) {
		        	AudioItem item = activity.playlist.getItem(i);
		        	if (item != null) {
		        		String uri = item.uri;
		        		if (activity.audioCacheService.hasItem(uri)) {
		                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
				        	if (cacheItem.downloaded) {
								// Flagged item is kept only if its local file exists
								boolean exists = false;
								if (wifiOK && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
									exists = file.exists();
								}
								if (!exists) {
									// Clear flag and update GUI
									activity.audioCacheService.setItemFlag(uri, false);
									updated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (wifiOK && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										final File file = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
										exists = file.exists();
									}
									if (exists) {
										// Set to flagged
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// Set to none and update GUI
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
		        		}
		        	}
	        	}
	        }
	        return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object value) {
		    final Boolean updated = (Boolean)value;
		    // Rows are redrawn only when the task ran to completion and something changed.
		    if (!isCancelled()) {
		    	// Update the GUI
		    	if (updated && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
		    	}
		    }
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED replace the playlist and sync it into
	 * the service; NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            boolean wasPlayingCurrentList;
			String action = intent.getAction();
			if ("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the service is playing the current list
				wasPlayingCurrentList = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(Audio100912.this.playlist))
					wasPlayingCurrentList = false;
	        	// Modes are resolved before the playlist field changes, because resolveRepeatMode
	        	// and resolveShuffleMode may fall back on that field.
	        	final Playlist.RepeatMode repeat = resolveRepeatMode();
	        	final Playlist.ShuffleMode shuffle = resolveShuffleMode();
				Playlist p = Audio100912_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Order matters: the service is synced before refreshPlaylistView can
					// auto-play, and the loaded list is saved back to its file afterwards.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					// If playing previous list, need to pick up the new changes on the service
					if (wasPlayingCurrentList) {
						// The flag being true implies a non-null service, so the service is handed
						// the new list even where syncServicePlaylist returned early.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						// Start blinking the title field
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, expand it from the resources
				expandPlaylist();
			}
			else if ("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Was expanded, update everything
				wasPlayingCurrentList = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(Audio100912.this.playlist))
					wasPlayingCurrentList = false;
	        	final Playlist.RepeatMode repeat = resolveRepeatMode();
	        	final Playlist.ShuffleMode shuffle = resolveShuffleMode();
				Playlist p = Audio100912_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// If playing previous list, need to pick up the new changes on the service
					if (wasPlayingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.seltatix.indiafmradios.Audio100912.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
					// throws; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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
	 * A missing key yields SEQUENTIAL, so null comes back only when no preferences object is
	 * available.
	 */
	private Playlist.ShuffleMode readShuffleModePref() {
		Playlist.ShuffleMode shuffle = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffle;
	}

	private Playlist.RepeatMode readRepeatModePref() {
		Playlist.RepeatMode repeat = null;
		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
			repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeat;
	}

	/**
	 * One shared preferences file holds the shuffle and repeat modes; it is separate from the
	 * activity preferences used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The seek bar is looked up again on every call. When the service is absent or on another
	 * list, the controls show a disabled, zeroed, no-track state. Otherwise they are set from the
	 * service's duration, position, title and play state, and a listener is attached.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's now-playing text replaces the title only when the title view
					// is unknown or shows nothing or the placeholder, so a message already shown
					// is not overwritten.
					if (trackTitleView == null ||
							statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String s;
					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTimeText(s);
					String totalTimeText;
					int currentDuration = audioService.getDuration();
					if (currentDuration != -1)
						totalTimeText = TimeFormatter.format(currentDuration);
					else
						totalTimeText = "0:00";
					setTotalTimeText(totalTimeText);
					if (audioService.isPlaying()) {
						// Start updating the progress
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
					// No active track
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Was dragging the slider
						if (fromUser && audioService != null) {
							// Set the new time position
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays, and ends when the service
	 * reference or seekBar is null or playback stops; a position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			// Get current player position
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Preferences come first. Because readRepeatModePref already supplies OFF for a missing key,
	 * the playlist and service fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		// Look up repeat mode
		Playlist.RepeatMode repeat = readRepeatModePref();
		if (repeat == null) {
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Same order as for repeat: the stored preference, with SEQUENTIAL as its default, wins over
	 * the playlist and the service.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		// Look up playlist mode
		Playlist.ShuffleMode shuffle = readShuffleModePref();
		if (shuffle == null) {
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both SetRingtoneService actions are recognised, but neither one does anything here.
			if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

}
