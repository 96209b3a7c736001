/*
 * Shows a radio playlist, plays it through a bound AudioService and tracks cached files through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or requested
 * from the playlist manager service, whose broadcasts swap in the new list and pass it to the
 * player through syncServicePlaylist. Bindings and three local broadcast receivers live from
 * onStart to onStop, and the player's broadcasts drive the title, time, seek bar and buttons.
 * Launch autoplay runs in onServiceConnected or refreshPlaylistView, whichever first sees both a
 * playlist and the service. Track info goes from context menu to progress dialog, background task,
 * callback and info dialog.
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
 * Registered as the click listener of the play, pause and stop buttons, and passed to the playlist
 * adapter's constructor for item clicks and row context menus. A row menu entry carries the row
 * position as its item id and the action as its group id.
 */
public class Shoutcastradio_1590702195_fd5e0f7c02 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
	 * passing the fixed key "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView timeView;
	private SeekBar seekBar;
	/**
	 * The visibility the blinker gives the time label on its next tick; it flips after every tick,
	 * so the label alternates while playback is paused.
	 */
	private boolean timeVisible = false;
	/**
	 * Stays -1 until onCreate looks up the app name resource id; both share actions use it for the
	 * fallback "listening to" text when no track text exists.
	 */
	int appNameId = -1;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it while the
	 * dialog shows, onPrepareDialog reapplies it, and every new dialog resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the info dialog's sections. showTrackInfo or FileMetadataCallback fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
	 * section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Ids for the managed-dialog calls: 2 is the info dialog, 3 the indeterminate progress dialog
	 * shown while metadata is fetched. removeDialog discards the built instance, so the next
	 * showDialog builds it again.
	 */
	private static final int _DIALOG_TRACK_INFO = 2;
	private static final int _DIALOG_SHOWING_TRMD = 3;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog opens, cleared when a
	 * result arrives or the fetch is cancelled, and saved under "GettingTrackInfo" so onCreate can
	 * restore it.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL whose stream-status lookup last failed; being volatile, a write from any thread is
	 * visible to the next isNewUrl check.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the info dialog is meant to be open. Its OK button and cancel clear it, it is
	 * saved across recreation, and onPrepareDialog fills the view only while it holds.
	 */
	boolean trackInfoShowing;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the track arrays need expanding by the manager service. When true the playlist
	 * arrives by broadcast and is saved in onStop and reloaded in onRestart; when false onCreate
	 * builds it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Default autoplay of track 0. It is armed only on a fresh create that did not come from the
	 * notification, and disarmed after the first attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Carry a ringtone request across the permission dialogs and the write-settings screen: the
	 * requested type (1 ringtone, 2 notification sound, 3 alarm sound, as in the row menu) and the
	 * list position. -1 in either means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingItemIndex = -1;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and the value is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; onCreate derives it from
	 * playlistExpandable, and recreation restores it from the saved state.
	 */
	private boolean needRefresh;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for the control icons and text; applyThemeColors replaces these defaults from the
	 * toolbar theme or the toolbar swatch.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing, so onCreate can
	 * reapply it after recreation and the receivers can compare it with the no_track text.
	 */
	private String statusText;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested marks a bindService already
	 * issued, so onStart does not bind again while the connection is pending. onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the row menu entries in onCreateItemContextMenu and their handlers in
	 * onContextItemSelected. showShareAction decides whether the options menu keeps the share
	 * item, pinned as an always-shown action.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = false;
	private boolean showShareAction = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Created with the activity, so its Runnables run on the thread that built the screen;
	 * metadata results post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested by the launch intent's "AutoPlayTrack" extra. -1 means none, and it is
	 * reset to -1 after the first attempt so it never replays.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection's onServiceConnected and its disconnection or onStop's
	 * unbind; onStart binds the cache service only while it is false.
	 */
	private boolean cacheBound;
	private LoadTask pendingCacheJob;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Binding to the player. On connect it refreshes the UI, resumes blinking for a paused track
	 * on this playlist, settles which playlist instance both sides hold, and then runs any pending
	 * launch autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; the result is checked for null before
			// each use below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist that matches this one, the
				// screen adopts the service's instance so index and state changes are shared. A
				// non-empty playlist that does not match is left untouched, and an empty or
				// missing one is replaced with this screen's list.
				Playlist bindListener = audioService.getPlaylist();
				if (bindListener != null && bindListener.size() != 0) {
					if (playlist.matches(bindListener)) {
						playlist = bindListener;
						audioService.startIndex = 3;
						audioService.setPlayOnStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(bindListener);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 3;
					audioService.setPlayOnStart(false);
				}

				// A track index from the launch intent takes precedence over the default autoplay
				// of track 0. The return skips that default, and both flags are cleared so
				// refreshPlaylistView does not start playback a second time. As there, autoplay runs
				// only when the service is stopped, or paused on some other playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Sets the shared cache filename first, then merges this screen's own cache file; both
			// names are fixed strings.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Shoutcastradio_1590702195_fd5e0f7c02_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A queued cache job is dropped along with the connection.
			pendingCacheJob = null;
		}
	};
	// Toggles the time label on and off while playback is paused
	private Blinker blinkAnimator = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Guarded because the blinker can tick before timeView has been looked up. With
			// timeVisible false the first tick hides the label and flips the flag, so the next
			// tick shows it again.
			if (timeView != null) {
				timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the player once a second while it plays. It writes the position to the seek bar, if
	 * found, and to the time label, then reposts itself only while isPlaying holds, so a pause or
	 * stop ends the loop. -1 from getPosition means no position and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int currentPosition;
			if (audioService != null) {
				if (seekBar != null) {
					int bindListener = audioService.getPosition();
					if (bindListener != -1) {
						seekBar.setProgress(bindListener);
						setTimeText(TimeFormatter.format(bindListener));
					} else {
						// setProgress clamps -1 to the bar's minimum, so the bar shows empty.
						seekBar.setProgress(bindListener);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		}
	};

	/**
	 * Lowercases the fixed type name and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share line for an item: the title with any of album, artist and year in
	 * parentheses, the URI appended when the item is shareable, or the bare URI when the title is
	 * empty. For title "Song", no album, artist "Band", year "1999" and a non-shareable item this
	 * gives "Song (Band, 1999)", which is then wrapped in the listening_to string. A null item
	 * wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				nowPlayingText = title;
				if (item.isShareable()) {
					if (title.length() > 0) {
						nowPlayingText = title + " ";
					}

					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Stores the request, then checks storage write access. Without it, it shows the rationale
	 * dialog when Android asks for one, or requests the permission directly with the type as
	 * request code, so onRequestPermissionsResult can route the answer. With access it starts the
	 * service at once, turning menu type 3 into service type 4, the alarm value that
	 * getRingtoneTypeName accepts.
	 */
	private void checkPermissionAndSetRingtone(int type, int index) {
		pendingPermissionCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both dialog buttons arrive here; only the positive one goes on
								// to the system prompt, and any other button clears the pending
								// request.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionCode equals the type here, so the
										// request code is 1, 2 or 3, the codes
										// onRequestPermissionsResult handles.
										ActivityCompat.requestPermissions(Shoutcastradio_1590702195_fd5e0f7c02.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionCode);
										break;
									default:
										pendingPermissionCode = -1;
										pendingItemIndex = -1;
								}

							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			switch (type) {
				case 3:
					startSetRingtoneService(index, 4);
					break;
				case 2:
					startSetRingtoneService(index, 2);
					break;
				case 1:
					startSetRingtoneService(index, 1);
			}

			// Cleared after a direct start, so a later onActivityResult cannot replay the request.
			pendingPermissionCode = -1;
			pendingItemIndex = -1;
		}

	}

	/**
	 * Sends the LOAD action to the playlist manager service with the JSON file name and
	 * maxAgeMillis as the maximum-age extra. onCreate and onRestart pass 86400000 (one day), and
	 * onCreate passes 0 while a dialog is being restored. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers an expand.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1590702195_fd5e0f7c02_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work through handler: the
	 * progress dialog is removed, the info fields are filled, and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		this.currentTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Shoutcastradio_1590702195_fd5e0f7c02.this.removeDialog(_DIALOG_SHOWING_TRMD);
					String shouldCancel = "";
					// An info equal to TrackInfo.empty() counts as no data. The track then shows
					// only its title, and the stream section stays empty and hidden.
					if (info != null && info != TrackInfo.empty()) {
						// With a song title, the dialog title becomes the item title, an empty
						// line and the song: item "Station" with song "Tune" shows "Station", a
						// blank line, then "Tune".
						String line = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoTitle =
									item.title + line + line + info.getSongTitle();
						} else {
							Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoTitle = item.title;
						}

						// The stream section is five lines joined by the line separator: online or
						// offline (any non-zero status counts as online), current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						shouldCancel = Shoutcastradio_1590702195_fd5e0f7c02.this
								.getString(info.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + line + Shoutcastradio_1590702195_fd5e0f7c02.this
								.getString(R.string.metadata_current_listeners,
										new Object[]{Integer.valueOf(info.currentListeners),
												Integer.valueOf(info.uniqueListeners)}) + line +
								Shoutcastradio_1590702195_fd5e0f7c02.this
										.getString(R.string.metadata_peak_listeners,
												new Object[]{Integer.valueOf(info.peakListeners)}) +
								line + Shoutcastradio_1590702195_fd5e0f7c02.this
								.getString(R.string.metadata_max_listeners,
										new Object[]{Integer.valueOf(info.maxListeners)}) + line +
								Shoutcastradio_1590702195_fd5e0f7c02.this
										.getString(R.string.metadata_bitrate,
												new Object[]{Integer.valueOf(info.bitrate)});
					} else {
						Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoTitle = item.title;
					}

					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoShoutcast = shouldCancel;
					// Artist, album and year are blanked, so values from an earlier file lookup do
					// not show in a stream's dialog.
					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoArtist = "";
					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoAlbum = "";
					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoYear = "";
					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top.
					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoScrollY = 0;
					Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoShowing = true;
					Shoutcastradio_1590702195_fd5e0f7c02.this.showDialog(_DIALOG_TRACK_INFO);
					Shoutcastradio_1590702195_fd5e0f7c02.this.isNewUrl(item.uri);
				}
			});
		}

	}

	/**
	 * Writes the shuffle mode to the screen's playlist and to the service's playlist, which may be
	 * the same object, then stores its name under PLAYLIST_MODE with a synchronous commit. A null
	 * or empty message shows no toast, which is how the options-menu items call it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		Playlist checkPlaylist = null;
		if (this.audioService != null) {
			checkPlaylist = this.audioService.getPlaylist();
		}

		if (checkPlaylist != null) {
			checkPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = this.getPreferences3();
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Same pattern as setPlaylistMode, for repeat: the service is told through its setRepeatMode
	 * method rather than by a field write, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getPreferences3();
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the back key or
	 * an outside tap reaches onCancel instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onConfirm,
	                               DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onConfirm)
				.setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows the pause button only when play is true and the service holds this playlist, and the
	 * play button otherwise; with the service playing another station, play stays visible here.
	 * The buttons are looked up lazily and left alone if absent.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean playing = play && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise it checks
	 * for a file at the service's cached path.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return this.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(this.audioCacheService.getCachedPath(filename)).exists();
	}

	/**
	 * True for a non-null URL other than the one whose lookup last failed; a null URL never counts
	 * as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(this.lastFailedUrl);
	}

	/**
	 * Saves the request, then asks the user to allow system-settings writes. OK opens the system's
	 * manage-write-settings screen for this package with request code 50, and onActivityResult
	 * resumes from the saved fields; any other answer clears them.
	 */
	private void requestWriteSettingsPermission(final int type, int index) {
		this.pendingPermissionCode = type;
		this.pendingItemIndex = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
								Shoutcastradio_1590702195_fd5e0f7c02.this.startActivityForResult(intent, 50);
								return;
							default:
								pendingPermissionCode = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Keeps the service's playlist in step with a freshly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a new list. If the service has no playlist, the new one is
		// handed over as it is. A different object that does not match means the service plays
		// another list, which is left alone.
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (current != newPlaylist) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's current track. If the old list's index still points at
					// the service's current item, the same index is used in the new list;
					// otherwise the item is looked up in the new list by equality, then by URL. An
					// old index 4 that no longer matches, with the item found at 6, gives 6; a
					// position not valid in the new list leaves its index as it was.
					int currentPosition = current.getCurrentIndex();
					if (currentPosition == -1 || !AudioItem.areSame(current.getItem(currentPosition),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentPosition = newPlaylist.indexOf(currentItem);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOfUrl(currentItem.uri);
							}
						} else {
							currentPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// The player state is copied onto the new list in every case, including when it is
				// the service's own object.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 3;
		}
	}

	/**
	 * One Toast is reused, so fast toggling replaces its text rather than queueing many toasts.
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
	 * Picks the icon and text tint. -1 means no color was given, so the text color of the toolbar
	 * theme is used if that attribute resolves, and otherwise themeColor keeps its previous value.
	 * As an int, -1 is also opaque white (0xFFFFFFFF), so a white color passed in takes the theme
	 * path. The accent defaults to the same color unless the theme supplies a secondary one.
	 */
	private void applyThemeColors(int themePrimaryColor) {
		int themeId;
		if (themePrimaryColor == -1) {
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themePrimaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				this.themeColor = themePrimaryColor;
			}
		} else {
			this.themeColor = themePrimaryColor;
		}

		this.themeAccentColor = this.themeColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.themeAccentColor =
					ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.themeColor);
		}

		// SRC_IN keeps each icon's shape and paints its visible pixels with themeColor.
		ImageView playLogo = (ImageView) this.findViewById(R.id.play);
		if (playLogo != null) {
			playLogo.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseLogo = (ImageView) this.findViewById(R.id.pause);
		if (pauseLogo != null) {
			pauseLogo.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleLogo = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleLogo != null) {
			trackTitleLogo.setTextColor(this.themeColor);
		}

		TextView btView = (TextView) this.findViewById(R.id.time_current);
		if (btView != null) {
			btView.setTextColor(this.themeColor);
		}

		ImageView select;
		select = (ImageView) this.findViewById(R.id.stop);
		if (select != null) {
			select.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Starts SetRingtoneService for one list item after checking in turn: external storage
	 * mounted, a playlist, a valid index with an item, not a live stream, and for ringtones (type
	 * 1) a phone radio. Each failed check shows a long toast instead.
	 */
	private void startSetRingtoneService(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem newItem;
			if (this.playlist != null) {
				newItem = null;
				if (this.playlist.isValidIndex(index)) {
					newItem = this.playlist.getItem(index);
				}

				if (newItem != null) {
					// The live-stream message names the type through getRingtoneTypeName, which
					// throws for 3; the callers pass 1, 2 or 4.
					if (newItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
								new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
					} else if (!this.hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", newItem);
						intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
		}

	}

	private void setTimeText(String time) {
		if (this.timeView == null) {
			this.timeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.timeView != null) {
			this.timeView.setText(time);
		}

	}

	/**
	 * Marks the index current, reads the item through the adapter, and only when both that item
	 * and the service exist hands the playlist to the service and sends the play action with the
	 * index. Nulling trackTitleView makes updatePlaybackUi fetch the new now-playing text, since
	 * it sets the title only while that field is null.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 3;
			this.audioService.setPlayOnStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.trackTitleView = null;
			// After a disconnect the service reference can outlive the binding, so a fresh bind is
			// issued, and its onServiceConnected then updates the UI.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	/**
	 * statusText is stored before the view lookup, so the text survives even when the view is
	 * absent.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * Maps service types to names: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and any
	 * other value throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case 4:
				resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four track resource arrays and to
	 * save it to the JSON file afterwards. An empty expander playlist with the screen's id, the
	 * current shuffle mode and repeat off is set as the manager's current playlist before the
	 * EXPAND intent is sent. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * which stops the refresh animation started here.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
				"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Shoutcastradio_1590702195_fd5e0f7c02/radio_playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1590702195_fd5e0f7c02_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Attaches the adapter on the first call and swaps its playlist afterwards, restores the saved
	 * scroll position, then attempts any pending autoplay, preferring autoPlayTrack over track 0.
	 * Nothing happens while recyclerView is null, and the autoplay part waits until both playlist
	 * and service exist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_shoutcastradio_1590702195_fd5e0f7c02));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		boolean serviceHasCurrent;
		if (this.playlist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				serviceHasCurrent = this.playlist.matches(this.audioService.getPlaylist());
				// The && binds tighter than ||, so autoplay runs when the service is stopped, or
				// when it is paused on some other playlist. A service paused on this same list is
				// left for the user to resume.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceHasCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending, it returns before autoPlayPending is touched.
				if (!autoPlayPending) {
					return;
				}
				serviceHasCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !serviceHasCurrent) {
					playTrack(0);
				}
			}

			// Reached after either branch tried autoplay, so both launch requests are spent.
			autoPlayPending = false;
		}

	}

	/**
	 * Modes live in a named preferences file, separate from getPreferences, which holds the
	 * list position.
	 */
	private SharedPreferences getPreferences3() {
		return this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers the screen's playlist, then the service, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored under listIndex, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

	}

	/**
	 * Stores the first fully visible row, and, with a playlist, its player state name and current
	 * index, in this activity's own preferences.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible; that case is stored as 0.
			int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (preferences != null) {
				editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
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
	 * Stops the blinker and forces the label visible, so it is never left hidden mid-blink.
	 * Without timeView nothing is stopped.
	 */
	private void stopBlinking() {
		if (this.blinkAnimator != null && this.timeView != null) {
			this.blinkAnimator.stop();
			this.timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinkAnimator != null) {
			this.blinkAnimator.start();
		}
	}

	/**
	 * Zeroes the seek bar, looking it up first if needed, and shows 0:00.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null &&
				this.playlist.matches(this.audioService.getPlaylist());
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Shoutcastradio_1590702195_fd5e0f7c02_activity_title);
	}

	/**
	 * Parent screen classes come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Settings.System.canWrite exists only from Android 6.0 (API 23); on earlier releases this
	 * returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present, its action view is expanded; without it, the request is
	 * recorded in refreshInProgress for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshInProgress = false;
		} else {
			this.refreshInProgress = true;
		}

	}

	/**
	 * Clears the pending flag even when no menu item exists.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshInProgress = false;
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist. The title is
	 * replaced only when trackTitleView is null, that is after playTrack or onStop dropped it; a
	 * playing track also schedules progressUpdater one second out.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int currentPosition = this.audioService.getPosition();
				if (currentPosition != -1) {
					this.setTimeText(TimeFormatter.format(currentPosition));
				} else {
					this.setTimeText("0:00");
				}

				if (this.audioService.isPlaying() && this.timeView != null) {
					this.timeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * Registers this playlist as the manager's current playlist, then sends the SAVE intent naming
	 * the JSON file. onStop and the LOADED receiver call it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1590702195_fd5e0f7c02_playlist.json");
		Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other index is
	 * played and logged as a Radio Play event.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		this.playTrack(index);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1590702195_fd5e0f7c02");
	}

	/**
	 * Each entry uses its action as group id and the row position as item id, which
	 * onContextItemSelected reads back. Only a valid position gets entries; the info entry (group
	 * 6) needs a non-null item, and the ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int contextPosition) {
		if (this.playlist != null && this.playlist.isValidIndex(contextPosition)) {
			AudioItem item = this.playlist.getItem(contextPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, contextPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.allowRingtone && this.hasPhoneService()) {
				menu.add(1, contextPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (this.allowNotificationSound) {
				menu.add(2, contextPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (this.allowAlarmSound) {
				menu.add(3, contextPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.allowShare) {
				menu.add(4, contextPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground, and clears the flag
	 * set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed and a
	 * request is saved, it re-enters checkPermissionAndSetRingtone, which goes on to the storage
	 * permission; otherwise the saved request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionCode != -1 && this.pendingItemIndex != -1) {
					this.checkPermissionAndSetRingtone(this.pendingPermissionCode, this.pendingItemIndex);
				}
			} else {
				this.pendingPermissionCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar. Play, pause and stop act only with a service reference. Previous
	 * and next go to the service when it holds this playlist, and otherwise move the list's own
	 * cursor and redraw the rows. Shuffle and repeat cycle their modes and confirm with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts it at the current index, or
				// at 0 without a playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 3;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 3);
					this.startService(playIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1590702195_fd5e0f7c02");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter next = this.recyclerView.getAdapter();
					if (next != null) {
						next.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode indicatorShuffle = this.getShuffleMode();
				// Only SEQUENTIAL turns shuffle on; any other mode turns it off.
				if (indicatorShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
				// a null mode counts as OFF.
				Playlist.RepeatMode indicatorRepeat = this.playlist != null && this.playlist.repeatMode != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (indicatorRepeat) {
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				}
			}
		}

	}

	/**
	 * The item id is the row position; -1 carries no position, so super handles the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int contextPosition = item.getItemId();
		if (contextPosition == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 is track info. pendingItem must be set before showDialog(_DIALOG_SHOWING_TRMD),
		// because onPrepareDialog reads it to start the metadata task.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(contextPosition);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					this.showDialog(_DIALOG_SHOWING_TRMD);
				}
			}
			return true;
		}

		AudioItem audioItem;
		Intent intent;
		// Groups 1 to 3 set a ringtone, notification sound or alarm sound. Each checks its allow
		// flag, then asks for system-settings access first and storage access second.
		switch (groupId) {
			case 1:
				if (this.allowRingtone) {
					if (this.canWriteSettings()) {
						this.checkPermissionAndSetRingtone(1, contextPosition);
					} else {
						this.requestWriteSettingsPermission(1, contextPosition);
					}
				}
				break;
			case 2:
				if (this.allowNotificationSound) {
					if (this.canWriteSettings()) {
						this.checkPermissionAndSetRingtone(2, contextPosition);
					} else {
						this.requestWriteSettingsPermission(2, contextPosition);
					}
				}
				break;
			case 3:
				if (this.allowAlarmSound) {
					if (this.canWriteSettings()) {
						this.checkPermissionAndSetRingtone(3, contextPosition);
					} else {
						this.requestWriteSettingsPermission(3, contextPosition);
					}
				}
				break;
			// Share sends the item's now-playing text as plain text, or the app-name text when
			// that is empty; a missing playlist or item shows a toast and sends nothing.
			case 4:
				if (this.allowShare) {
					intent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(contextPosition);
						if (audioItem != null) {
							String nowPlayingText = this.buildNowPlayingText(audioItem);
							String shareText =
									nowPlayingText.length() == 0 ? this.getString(R.string.listening_to,
											AppInfo.getAppName(this, this.appNameId)) : nowPlayingText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// The play and playlist-load PendingIntents each get their own request code from
			// IdGenerator.next(). PendingIntents that differ only in extras would otherwise
			// resolve to the same token and replace each other.
			case 11:
				// Group 11 downloads a cacheable, non-live item and plays it when done; the play
				// intent and a playlist-load intent travel as PendingIntents.
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						intent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", contextPosition);
						intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
								Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
						}

						Intent loadIntent = Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.buildLoadIntent(this,
								"Shoutcastradio_1590702195_fd5e0f7c02_playlist.json");
						intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null) {
							// A bound cache service gets the call directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts it and carries the play
							// PendingIntent.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
										playIntent);
								this.startService(downloadIntent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Shoutcastradio_1590702195_fd5e0f7c02");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Group 12 downloads a cacheable, non-live item without autoplay, through the
				// bound service or a DOWNLOAD intent.
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							this.startService(intent);
						} else {
							this.audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Group 13 cancels a download and needs the bound cache service.
				if (this.playlist != null && this.audioCacheService != null) {
					audioItem = this.playlist.getItem(contextPosition);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row and log a Radio Play event.
			case 14:
			case 15:
				this.playTrack(contextPosition);
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Shoutcastradio_1590702195_fd5e0f7c02");
				break;
			// Groups 16 and 17 pause or stop only when the row is the current track of the
			// playlist the service holds.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(contextPosition)) {
					this.audioService.startIndex = 3;
					this.audioService.setPlayOnStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(contextPosition)) {
					this.audioService.startIndex = 3;
					this.audioService.setPlayOnStart(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
				break;
			case 18:
				// Group 18 restarts a track from zero. For the service's current track it seeks to
				// 0 and zeroes the stored progress; for any other row it only zeroes the stored
				// progress, which needs the cache service. The rows are redrawn only when
				// something changed.
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(contextPosition)) {
						this.audioService.startIndex = 3;
						this.audioService.setPlayOnStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(contextPosition), 0);
						}

						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(contextPosition), 0);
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
			case 19:
				// Group 19 deletes the cached copy, through the bound service or a DELETE intent.
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(contextPosition);
					if (audioItem != null) {
						if (this.audioCacheService == null) {
							intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						} else {
							this.audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the screen: inflates the radio controls into their stub, wires the buttons and list,
	 * restores saved state, reads launch extras, and obtains the playlist either directly or
	 * through the manager service. Ads, display rotation and theme colors are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Shoutcastradio_1590702195_fd5e0f7c02_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the inflated layout declares instead of giving it the stub's
			// inflated id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}

		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// recyclerView is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// appNameId starts as -1, so this default is applied on every
		// create.
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}

		boolean wasShowingDialog = false;
		// A saved bundle means recreation. A saved pendingItem counts as a dialog in progress,
		// which makes an expandable playlist load with a max age of 0.
		if (savedInstanceState != null) {
			wasShowingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.trackInfoShowing = wasShowingDialog;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				wasShowingDialog = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last title text so it shows before the player reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		boolean wasLaunchedFromNotification = false;
		if (intent != null) {
			// Only a fresh launch reads AutoPlayTrack; recreation leaves -1, so rotating the
			// screen does not start the track again.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			wasLaunchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A launch from the notification shows the player as it is, without the default autoplay
		// of track 0.
		this.autoPlayPending = savedInstanceState == null && !wasLaunchedFromNotification;
		// If the manager is idle, an expandable playlist is loaded through it, and a fixed one is
		// built here from the resource arrays and shown. If the manager is busy, the screen waits
		// for its broadcast, recomputes expandability only on a fresh launch since recreation
		// restored it, and shows the refresh animation while it expands.
		if (!Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_types,
					R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// A cached playlist up to one day old is reused unless a dialog is being restored
				long maxAgeMillis = !this.trackInfoShowing && !wasShowingDialog ? 86400000L : 0L;
				this.startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Shoutcastradio_1590702195_fd5e0f7c02/radio_playlist_3";
				Playlist.PlaylistExpander itemIndex = expander.addTracks(this,
						R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_files,
						R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_titles,
						R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_descriptions,
						R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_types);
				itemIndex.expandMode = Playlist.ExpandMode.AUTOMATIC;
				itemIndex.shuffleMode = this.getShuffleMode();
				itemIndex.repeatMode = Playlist.RepeatMode.OFF;
				itemIndex.ownerClassName = this.getClass().getName();
				this.playlist = itemIndex.build();
				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_types,
						R.array.Shoutcastradio_1590702195_fd5e0f7c02_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if (Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; OK or cancel marks
	 * it closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case _DIALOG_TRACK_INFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoShowing = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoShowing = false;
							}
						}).create();
				break;
			case _DIALOG_SHOWING_TRMD: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running task and discards the dialog, so
				// the next request builds a fresh one. Without a task nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Shoutcastradio_1590702195_fd5e0f7c02.this.currentTask != null) {
							Shoutcastradio_1590702195_fd5e0f7c02.this.currentTask.cancel(true);
							Shoutcastradio_1590702195_fd5e0f7c02.this.currentTask = null;
							Shoutcastradio_1590702195_fd5e0f7c02.this.pendingItem = null;
							Shoutcastradio_1590702195_fd5e0f7c02.this.removeDialog(_DIALOG_SHOWING_TRMD);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps the share item as an always-shown action only with showShareAction, and the refresh
	 * item only with needRefresh. A refresh asked for before the menu existed starts now that the
	 * item does.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the content ad into the same layout when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any running metadata task and drops the pending item and the service reference
	 * before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu: goto_current_track always reports that there is no current track, refresh
	 * saves the scroll position and re-expands the playlist, the repeat items need a playlist, and
	 * stop needs a service reference. The shuffle items leave handled false, so super also
	 * receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				this.saveListPosition();
				this.startPlaylistExpand();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1590702195_fd5e0f7c02");
				handled = true;
				break;
			}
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
			// Share prefers the service's now-playing text unless it equals the no_track string,
			// adding the URI for shareable items. Without a service track it uses the playlist's
			// current item, and with nothing at all it falls back to the app name.
			case R.id.share: {
				String itemText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(this.getString(R.string.no_track))) {
						itemText = this.getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (itemText.length() > 0) {
							itemText = itemText + " ";
						}

						itemText = itemText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					itemText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String shareText = itemText.length() == 0 ?
						this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : itemText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills a dialog just before it shows. For the info dialog, each section's heading, line and
	 * text are shown for non-empty values and hidden otherwise. For the progress dialog, it starts
	 * the lookup that fits pendingItem and stores it in currentTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == _DIALOG_TRACK_INFO) {
			if (this.trackInfoShowing && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String trackInfoTitle = this.trackInfoTitle;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					} else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}

					titleView.setText(trackInfoTitle);
				}

				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView textView1 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (textView1 != null) {
						textView1.setText(this.trackInfoDescription);
						textView1.setVisibility(View.VISIBLE);
						// The scroll is posted so it applies after the description text has been
						// laid out.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Shoutcastradio_1590702195_fd5e0f7c02.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (textView1 != null) {
						textView1.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == _DIALOG_SHOWING_TRMD) {
			// Live streams use StreamInfoTask2 unless their URL failed before, in which case the
			// title-only dialog opens at once. Assets use AssetInfoTask, and any other item uses
			// StreamInfoTask.
			final AudioItem local = this.pendingItem;
			if (local != null) {
				if (local.type.isLiveStream()) {
					if (this.isNewUrl(local.uri)) {
						this.pendingItem = local;
						AudioServiceStreamInfoCallback callback = new AudioServiceStreamInfoCallback(this, local);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						this.currentTask = task;
						task.execute(new String[]{local.uri});
						return;
					}

					this.showTrackInfo(local, TrackInfo.empty());
					return;
				}

				this.pendingItem = local;
				FileMetadataCallback callback = new FileMetadataCallback(this, local);
				if (local.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.currentTask = assetTask;
					try {
						String url = local.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Assets are opened relative to the playlist folder when one is set:
						// folder "radio" and URI "a.mp3" open "radio/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.currentTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Shoutcastradio_1590702195_fd5e0f7c02.this.removeDialog(_DIALOG_SHOWING_TRMD);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask fileTask = new StreamInfoTask(callback);
				this.currentTask = fileTask;
				fileTask.execute(new String[]{local.uri});
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is taken down
			// the same posted way.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Shoutcastradio_1590702195_fd5e0f7c02.this.removeDialog(_DIALOG_SHOWING_TRMD);
					}
				});
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the types sent by checkPermissionAndSetRingtone; a grant starts
	 * the service, mapping 3 to alarm type 4. The pending request is cleared for every code,
	 * including the ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty result array, for instance from a cancelled
				// request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtoneService(this.pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * On return to the screen with an expandable playlist, the manager status decides: EXPANDED
	 * re-expands, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a retained non-configuration instance; onPause clears it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and title state that onCreate reads back. The scroll offset is read from
	 * the live view only while the info dialog shows; otherwise no offset is saved and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type setting, binds the player with the START action unless a bind exists
	 * or is pending, binds the cache service, and registers the three receivers with
	 * LocalBroadcastManager, so they hear only this app's in-process broadcasts. Each receiver is
	 * created only while its field is null, so a repeated onStart does not register twice. The
	 * playback UI is refreshed last.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent playerPlayIntent;
			playerPlayIntent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this,
					AudioService.class);
			playerPlayIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 3);
			this.bindService(playerPlayIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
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
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * A background of -1 means no swatch color and leaves the control bar as it is; the font color
	 * always goes to applyThemeColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarFontColor) {
		if (toolbarBackgroundColor != -1) {
			this.toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(toolbarFontColor);
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters and nulls the
	 * receivers, and forgets cached views so they are looked up again. bindRequested is reset so
	 * the next onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable
				&& !Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The base class's content hook selects the audio_main layout.
	 */
	@Override
	protected void setContentView() {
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
	 * Applies the manager's results. LOADED and EXPANDED adopt its current playlist with repeat
	 * off and the screen's shuffle mode, sync it into the service and redraw; LOADED also saves
	 * and refreshes playback state. NOT_LOADED starts an expand, and an ERROR with status
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasPlaying = true;
			if ("com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed against the old playlist before it is replaced: false with no service,
				// or when the service's non-null playlist does not match. A service with no
				// playlist leaves it true, so the new list is handed over below.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					wasPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if ("com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				startPlaylistExpand();
				return;
			}

			if ("com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					wasPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Shoutcastradio_1590702195_fd5e0f7c02_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if (!"com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.seltatix.indiafmradios.Shoutcastradio_1590702195_fd5e0f7c02.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects player broadcasts on screen, but only while the service holds this playlist;
	 * broadcasts are ignored otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and must name a PlaybackState; valueOf throws on
				// null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and zeroes the progress;
					// Stopped clears the title unless it already reads no_track; Playing refreshes
					// everything; Paused shows play and starts blinking. The rows are redrawn
					// after every state change.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
				String timeText;
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				} else {
					int seekPosition = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
			} else {
				String nowPlayingText;
				if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Text arriving while the service is stopped is
					// blanked unless the title already reads no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
					// TRACK_CHANGED needs nothing here; ERROR puts the service's message in the
					// title line when one is given.
					if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Passes a stream lookup result to showTrackInfo for the item it was created for.
	 */
	private class AudioServiceStreamInfoCallback implements StreamInfoTask2.ResultListener {
		private final AudioItem item;

		AudioServiceStreamInfoCallback(Shoutcastradio_1590702195_fd5e0f7c02 activity, AudioItem item) {
			this.item = item;
		}

		@Override
		public void onResult(TrackInfo info) {
			Shoutcastradio_1590702195_fd5e0f7c02.this.showTrackInfo(this.item, info);
		}

		// A URL with no status line (-1) or no status page (-3) is recorded as lastFailedUrl, so
		// the next request for it skips the lookup.
		@Override
		public void onError(String uri, int code) {
			if (code == -1 || code == -3) {
				Shoutcastradio_1590702195_fd5e0f7c02.this.lastFailedUrl = uri;
			}
		}
	}

	/**
	 * Turns file metadata into the info dialog: clears the task and pending item at once, then on
	 * the handler removes the progress dialog and fills the fields. A null result leaves album,
	 * artist and year empty so their sections are hidden, and the stream section is always empty
	 * here.
	 */
	private class FileMetadataCallback implements TrackInfoListener {
		private final AudioItem item;

		FileMetadataCallback(Shoutcastradio_1590702195_fd5e0f7c02 activity, AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackMetadata info) {
			currentTask = null;
			pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(_DIALOG_SHOWING_TRMD);
						trackInfoTitle = FileMetadataCallback.this.item.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = FileMetadataCallback.this.item.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(_DIALOG_TRACK_INFO);
					}
				});
			}
		}
	}

	// Reconciles cached-file states with the playlist and current playback
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist and services the task reads.
		 */
		Shoutcastradio_1590702195_fd5e0f7c02 activity;

		/**
		 * Reconciles each playlist item's cache entry and returns whether any entry changed.
		 * Without a player only the downloaded flag is checked; with one, queued items may start
		 * downloading on Wi-Fi and play states follow the player. The loops check isCancelled on
		 * every pass, so the cancel in onStop ends them early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageAvailable();
				boolean wifi = NetworkState.isWifi();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Outside the service's playlist, every item is compared against the empty
					// item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A pinned item is unpinned when the cache storage can't be used or its
								// cached file is missing.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item is pinned while its file is
									// present; otherwise its state is reset to NONE.
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// On Wi-Fi, a queued item that can be cached and is not live is
								// sent for download; a PLAYING or STREAMING entry that is not the
								// service's current item is set to STOPPED.
								if (wifi && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
							// player leaves it as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the downloaded flag and the DOWNLOADED state are
					// reconciled; entries in any other state are skipped.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the rows only when the task finished uncancelled and reported a change.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
