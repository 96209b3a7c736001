/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls. It binds to
 * AudioService for playback and AudioCacheService for downloads, and listens to local broadcasts
 * from those services, the playlist manager and the ringtone service. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio100939_PlaylistManager, which parks the result in a static slot and announces it through
 * PlaylistManagerReceiver. Bindings and receivers are set up in onStart and released in onStop,
 * and a launch request to auto-play waits in autoPlayTrack and autoPlayPending until both the
 * playlist and the service are present. Track details use managed dialog 3, a progress dialog that
 * starts a lookup, and dialog 2, filled from trackInfo fields that the saved-state bundle carries
 * across recreation.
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
 * One object serves as the click listener for every player button and as the adapter's row-click
 * and context-menu listener, because refreshPlaylistAdapter passes this several times into the
 * PlaylistAdapter constructor.
 */
public class Audio100939 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it with the "material"
	 * key whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private static boolean defaultEnabled = true;

	/**
	 * Tint for the play, pause, previous and next icons and for the title and time texts, and for
	 * the shuffle and repeat icons while their mode is on; applyThemeColors replaces the
	 * constructor's starting value, and inactiveColor gets the same treatment.
	 */
	private int activeColor;
	private boolean alarmAllowed;

	/**
	 * Non-null exactly while registered: onStart creates and registers it only when it is null,
	 * and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Obtained in onServiceConnected and dropped in onDestroy. Most uses check it for null first,
	 * because the binding can complete after the playlist is ready or after the user's first tap.
	 */
	private AudioService audioService;
	private boolean cacheBound = false;
	/**
	 * Set by cacheConnection; while it is null, the context-menu cache actions fall back to
	 * starting AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled with interruption allowed and cleared in onStop, so a running reconciliation does
	 * not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True after a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service plays
	 * track 0 if the service allows it and clears the flag; an explicit autoPlayTrack index takes
	 * precedence over it.
	 */
	private boolean autoPlayPending;

	/**
	 * Flashes the current-time text while playback is paused; it is started on a Paused state or
	 * when connecting to a paused service, and stopped through stopBlink.
	 */
	private Blinker blinkController;
	/**
	 * True while details dialog 2 should be on screen; showTrackInfo sets it, the dialog's OK and
	 * cancel handlers clear it, and it is saved so a recreated screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields hold the details dialog's contents. The lookup fills them,
	 * onPrepareDialog reads them, and the bundle carries them across recreation so a rotated
	 * screen shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched. It is saved under "GettingTrackInfo", so a recreated
	 * screen keeps the request, and onPrepareDialog for dialog 3 reads it to start the lookup.
	 */
	AudioItem pendingTrack;

	/**
	 * The lookup running for pendingTrack; the progress dialog's cancel handler and onDestroy
	 * cancel it with interruption allowed.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Written by the stream lookup's error callback for codes -3 and -1 and compared against a
	 * track's uri by hasNewHtml; volatile makes a write from any thread visible to the next read
	 * on the UI thread.
	 */
	volatile String lastHtml;

	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Assigned in onCreate; playTrackAt, updatePlaybackUi and several click paths read its adapter
	 * without a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * May be replaced by the service's own playlist object when the two match, so that both share
	 * current index and player state, or by the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;
	private TrackInfoTask infoTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	private PlayerType playerType;
	/**
	 * Request code of a pending sound assignment: 1 ringtone, 2 notification, 3 alarm, -1 none;
	 * pendingTrackIndex holds the playlist row, also -1 when nothing is pending, and both are
	 * cleared together.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * One Toast reused by showToast, so quick repeated messages replace the visible text instead
	 * of queueing.
	 */
	private Toast toast;
	private int toolbarColor;
	/**
	 * -1 until onCreate resolves it through AppInfo; the share actions use it for the fallback
	 * text naming the app.
	 */
	int appNameId;
	private int inactiveColor;

	/**
	 * Whether the track arrays need the playlist manager to expand them; it decides between
	 * manager loading and a direct build, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBound mirrors the player connection; bindRequested marks a bind call already made, so
	 * onStart does not issue a second one before the connection reports back.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * These flags, like alarmAllowed, gate the context menu entries and their handlers; the
	 * constructor sets the three sound flags to false and both share flags to true, and nothing in
	 * this class changes them afterwards.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean shareAllowed;
	private boolean shareVisible;

	/**
	 * Root of the details layout inflated when dialog 2 is created; onPrepareDialog fills its
	 * children and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Flipped on every blink tick; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkState;
	/**
	 * Handler() attaches to the looper of the thread that constructs the activity, so runnables
	 * posted here run on that thread.
	 */
	private final Handler handler;
	private int displayRotation;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, -1 when absent; after one use it is
	 * set back to -1 so rotation or reconnection does not restart it.
	 */
	private int autoPlayTrack;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Whether the refresh menu item is kept; true for an expandable playlist and saved in the
	 * bundle.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean refreshAnimating;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Sets defaults and builds the two service connections and two runnables as anonymous classes
	 * that reach back into this activity's fields; -1 in the index and request fields means
	 * nothing is pending.
	 */
	public Audio100939() {
		this.appNameId = -1;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareVisible = true;
		this.blinkState = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// On connect, refreshes the player UI, resumes the blink if the service is paused on this
		// playlist, reconciles the two playlists, starts any pending auto-play, and redraws the
		// shuffle and repeat icons.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName className, final IBinder binder) {
				Audio100939.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio100939.this.serviceBound = true;
				Audio100939.this.updatePlaybackUi();
				if (Audio100939.this.audioService != null && Audio100939.this.isPlayingThisPlaylist()) {
					final AudioService.PlaybackState state = Audio100939.this.audioService.getState();
					if (state == AudioService.PlaybackState.Paused && Audio100939.this.blinkController != null) {
						Audio100939.this.blinkController.start();
					}
				}
				// A non-empty service playlist that matches this one replaces the screen's object,
				// so both share index and state and the adapter shows it; a non-empty one that
				// does not match is left alone, and an empty or absent one is replaced by this
				// screen's playlist.
				if (Audio100939.this.playlist != null && Audio100939.this.audioService != null) {
					final Playlist servicePlaylist = Audio100939.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio100939.this.playlist.matches(servicePlaylist)) {
							Audio100939.this.playlist = servicePlaylist;
							// These two calls accompany every hand-over of a playlist in this
							// class; the actual track to play is sent later as TRACK_INDEX in the
							// play intent.
							Audio100939.this.audioService.startIndex = 0;
							Audio100939.this.audioService.setPlayOnStart(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) Audio100939.this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio100939.this.audioService.setPlaylist(Audio100939.this.playlist);
						Audio100939.this.audioService.startIndex = 0;
						Audio100939.this.audioService.setPlayOnStart(false);
					}
					// An explicit AutoPlayTrack index wins over the plain first-track auto-play.
					// Both flags are cleared so the start happens only once per launch.
					// As in refreshPlaylistAdapter, auto-play starts only when the service is
					// stopped, or paused on a different playlist.
					final boolean mayAutoPlay = Audio100939.this.audioService.isStopped()
							|| (Audio100939.this.audioService.isPaused() && !Audio100939.this.playlist.matches(Audio100939.this.audioService.getPlaylist()));
					// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
					// plays and both flags clear; if the service is already playing this playlist,
					// nothing plays but both flags still clear.
					if (Audio100939.this.autoPlayTrack >= 0) {
						if (mayAutoPlay) {
							Audio100939.this.playTrackAt(Audio100939.this.autoPlayTrack);
						}
						Audio100939.this.autoPlayTrack = -1;
						Audio100939.this.autoPlayPending = false;
					} else if (Audio100939.this.autoPlayPending) {
						if (mayAutoPlay) {
							Audio100939.this.playTrackAt(0);
						}
						Audio100939.this.autoPlayPending = false;
					}
				}
				// Redrawn after connecting because getShuffleMode and getRepeatMode fall back to
				// the service's values when no preference file is available.
				final Playlist.ShuffleMode mode = Audio100939.this.getShuffleMode();
				Audio100939.this.updateShuffleIndicator(mode);
				final Playlist.RepeatMode mode2 = Audio100939.this.getRepeatMode();
				Audio100939.this.updateRepeatIndicator(mode2);
			}

			@Override
			public final void onServiceDisconnected(final ComponentName className) {
				Audio100939.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName className, final IBinder binder) {
				Audio100939.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio100939.this.cacheBound = true;
				Audio100939.this.cacheService.setCurrentFilename("audio_cache.dat");
				Audio100939.this.cacheService.loadAndMerge("Audio100939_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName className) {
				Audio100939.this.cacheBound = false;
				// The cache-backed lookup cannot continue without the service, so its reference is
				// dropped with the binding.
				Audio100939.this.infoTask = null;
			}
		};
		// Each tick flips the time between visible and invisible. Invisible keeps the
		// view's space, so the layout does not jump while paused.
		this.blinkController = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// The view is looked up lazily by setCurrentTimeText, so a tick before that first
				// lookup does nothing and leaves blinkState unchanged.
				if (Audio100939.this.currentTimeView != null) {
					Audio100939.this.currentTimeView.setVisibility((Audio100939.this.blinkState) ? View.VISIBLE : View.INVISIBLE);
					Audio100939.this.blinkState = !Audio100939.this.blinkState;
				}
			}
		});
		// Updates the seek bar and elapsed time once per second while the service plays, by
		// posting itself back onto the seek bar; updatePlaybackUi starts the loop.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio100939.this.audioService == null) {
					return;
				}
				if (Audio100939.this.seekBar != null) {
					final int position = Audio100939.this.audioService.getPosition();
					// Example: a position of 65000 ms shows as formatted time and sets the bar to
					// 65000; -1 means no position, so the text reads "0:00" and the SeekBar clamps
					// -1 to 0.
					if (position != -1) {
						Audio100939.this.seekBar.setProgress(position);
						Audio100939.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio100939.this.seekBar.setProgress(position);
						Audio100939.this.setCurrentTimeText("0:00");
					}
					if (Audio100939.this.audioService.isPlaying()) {
						// The loop stops by itself once playback is not running, and onStop nulls
						// seekBar, which ends it at the next tick.
						Audio100939.this.seekBar.postDelayed(Audio100939.this.progressRunnable, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share sentence for a track. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)"; a shareable item adds a space and its uri; the result is
	 * passed to the listening_to format.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String text = "";
		// A null item leaves the text empty, so only the format string's own words remain.
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s = s + ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					title = s + ")";
				}
				if (audioItem.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			} else {
				final String name = audioItem.uri;
				if (name != null && name.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Remembers the request first so the dialog and permission callbacks can finish it. When
	 * storage writing is already granted the sound is set at once and the pending fields clear;
	 * otherwise the system request carries n as its code, which onRequestPermissionsResult maps
	 * back to the same sound type.
	 */
	private void ensureStoragePermission(final int n, final int pendingTrackIndex) {
		this.pendingRequestCode = n;
		this.pendingTrackIndex = pendingTrackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// Any button other than OK or Cancel also drops the request;
							// showConfirmDialog routes both of its buttons to this listener.
							default: {
								Audio100939.this.pendingRequestCode = -1;
								Audio100939.this.pendingTrackIndex = -1;
								break;
							}
							// The pending fields stay set for
							// onRequestPermissionsResult, which clears them.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio100939.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio100939.this.pendingRequestCode);
								return;
							}
							// Dropping the pending fields keeps a later
							// unrelated result from setting a sound.
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio100939.this.pendingRequestCode = -1;
								Audio100939.this.pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio100939.this.pendingRequestCode = -1;
						Audio100939.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Without a rationale to show, the system dialog is requested directly and the pending
			// fields stay set for the result callback.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
			return;
		}
		// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing
		// but still clears the pending fields.
		switch (n) {
			case 1: {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing n as the maximum age in
	 * milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(final long n) {
		final Intent intent = new Intent("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.LOAD", null, this, Audio100939_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100939_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
		this.startService(intent);
	}

	/**
	 * Called from the stream lookup's result callback. The pending request is cleared at once, and
	 * the dialog work is posted to handler so the dialog calls run on the activity's thread.
	 */
	private void showTrackInfo(final AudioItem pendingTrack, final TrackInfo trackInfo) {
		this.pendingTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio100939.this.removeDialog(3);
					String trackInfoShoutcast;
					// The check compares by reference with TrackInfo.empty(), which is what
					// onPrepareDialog passes for a stream whose uri equals lastHtml.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						final String systemProperty = System.getProperty("line.separator");
						String s;
						if (trackInfo.getSongTitle().length() > 0) {
							// Example: track "Radio X" with song "Y" becomes "Radio X", two line
							// separators, then "Y"; an empty song title leaves the track title
							// alone.
							s = pendingTrack.title + systemProperty + systemProperty + trackInfo.getSongTitle();
						} else {
							s = pendingTrack.title;
						}
						Audio100939.this.trackInfoTitle = s;
						// A nonzero status reads as online and zero as offline; the following
						// lines add current and unique listeners, peak, maximum and bitrate, one
						// per line.
						s = Audio100939.this.getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final StringBuilder sb = new StringBuilder();
						sb.append(s);
						sb.append(systemProperty);
						sb.append(Audio100939.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)));
						sb.append(systemProperty);
						sb.append(Audio100939.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)));
						sb.append(systemProperty);
						sb.append(Audio100939.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)));
						sb.append(systemProperty);
						sb.append(Audio100939.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
						trackInfoShoutcast = sb.toString();
					} else {
						Audio100939.this.trackInfoTitle = pendingTrack.title;
						trackInfoShoutcast = "";
					}
					Audio100939.this.trackInfoShoutcast = trackInfoShoutcast;
					// Streams carry no artist, album or year here, so those dialog sections are
					// hidden by onPrepareDialog.
					Audio100939.this.trackInfoArtist = "";
					Audio100939.this.trackInfoAlbum = "";
					Audio100939.this.trackInfoYear = "";
					Audio100939.this.trackInfoDescription = pendingTrack.description;
					Audio100939.this.trackInfoScrollY = 0;
					Audio100939.this.showingTrackInfo = true;
					// The first showDialog(2) runs onCreateDialog to inflate the layout; every
					// call then runs onPrepareDialog, which copies these fields into the views.
					Audio100939.this.showDialog(2);
					Audio100939.this.hasNewHtml(pendingTrack.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the button's current drawable and only applies the active tint; SEQUENTIAL and
	 * any other value reset the drawable and apply the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist and the service's, saves it under PLAYLIST_MODE,
	 * redraws the button, and shows the message when one is given.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When both references point to one object, it was already shuffled above and
			// hasSameOrder is true, so it is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// commit writes synchronously, so the new mode is stored before the toast appears
				// or any later read.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * OFF and unknown values show the plain repeat icon in the inactive tint; ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service receives the mode first, then this screen's playlist, the icon and the
	 * REPEAT_MODE preference; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Example: a Playing state for another screen's playlist still shows the play button, because
	 * pause appears only when b is true and the service's playlist matches this one; exactly one
	 * of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(final boolean b) {
		final boolean b2 = b && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility((b2 ? View.GONE : View.VISIBLE));
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility((b2 ? View.VISIBLE : View.GONE));
		}
	}

	/**
	 * False without a bound cache service or a non-empty name; otherwise asks the service for the
	 * cached path and checks that the file exists. CacheSyncTask calls it from its background
	 * work.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastHtml; a null uri counts as not new.
	 */
	private boolean hasNewHtml(final String s) {
		return s != null && !s.equals(this.lastHtml);
	}

	/**
	 * Opens the system screen for this package's write-settings permission with request code 50;
	 * onActivityResult picks up the stored request from there.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					default: {
						Audio100939.this.pendingRequestCode = -1;
						Audio100939.this.pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
						Audio100939.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio100939.this.pendingRequestCode = -1;
						Audio100939.this.pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio100939.this.pendingRequestCode = -1;
				Audio100939.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the reloaded playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(final Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// This asks whether the service already holds this very playlist object. If it
				// does, index repair is skipped and only the player state is copied across.
				if (servicePlaylist != playlist) {
					// A reloaded playlist that does not match the service's is not handed over at
					// all, so the service keeps playing its own list.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Example: the service reports index 4 but its current item now sits at row 2
					// of the reloaded list; indexOf finds 2, indexOfUrl is tried when identity
					// fails, and -1 leaves the current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUrl(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The reloaded playlist takes over the service's play state, so saveListState and
				// the rows report the same state.
				playlist.playerState = this.audioService.getState();
			}
			// Reached also when the service has no playlist yet, so a freshly started service
			// receives this one.
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and kept afterwards; without it the text is simply not
	 * shown.
	 */
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * n of -1 takes the text color of the toolbar theme; any other n is used as is. The inactive
	 * color is the theme's secondary color for that active color; without a toolbar theme both
	 * colors end up equal.
	 */
	private void applyThemeColors(final int n) {
		if (n == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		} else {
			this.activeColor = n;
		}
		this.inactiveColor = this.activeColor;
		final int themeResId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId2 != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId2), this.activeColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.activeColor);
		}
		final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint here; their update methods retint them
		// once the current modes are known.
		final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
	 * for ringtones a phone radio. Each failure shows a toast; success hands item, folder and type
	 * to SetRingtoneService.
	 */
	private void setAsSound(final int n, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(n)) {
					item = this.playlist.getItem(n);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones are refused when hasCellularPhone reports no phone radio;
					// notification and alarm sounds pass this check.
					if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to the row, hands the playlist to the service and sends a play intent
	 * carrying the row as TRACK_INDEX; nothing is sent when the adapter has no item at that row or
	 * no service is known.
	 */
	private void playTrackAt(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter rather than the playlist, so a row the adapter cannot
		// supply stops the request.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setPlayOnStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi take the service's
			// now-playing text, because that method refreshes the title whenever titleView is
			// null.
			this.titleView = null;
			// Binding with the same intent and BIND_AUTO_CREATE covers a play request made
			// before the first connection. bindRequested stops onStart from binding a second time.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * setAsSound only passes the three RingtoneManager constants used below; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int n) {
		switch (n) {
			default: {
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(n)));
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return this.getString(R.string.alarm_sound);
			}
		}
	}

	/**
	 * The text is stored even if the view is missing, so it is kept for the bundle and for the
	 * no_track comparisons.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}

	/**
	 * Builds an empty playlist shell carrying the id, current modes and owner class name, parks it
	 * in the manager, then asks the manager to fill it from the four resource arrays and save the
	 * JSON; the PLAYLIST_EXPANDED broadcast returns the result.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio100939_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio100939/playlist_47";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		final Playlist playlist = playlistExpander.build();
		// The manager reads the shell from this static slot, so it must be set before startService
		// sends the request.
		Audio100939_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100939_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100939_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100939_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100939_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100939_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner started here is stopped by PLAYLIST_EXPANDED or an ERROR broadcast with
		// status ERROR_EXPANDING.
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call and swaps its playlist afterwards, restores the saved
	 * scroll row, and then runs any pending auto-play using the same rule as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio100939));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Restoring here means a refresh, which saved the scroll row before expanding, lands back
		// on the same row once the new list arrives.
		this.restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean playingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				final boolean playingThisPlaylist2 = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist2)) {
					this.playTrackAt(0);
				}
			} else {
				// With nothing pending, the method returns without touching the flags.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in this named private file, separate from the activity's own
	 * preference file used for scroll state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference decides; since a missing key reads as OFF, the playlist, service and
	 * OFF fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * A missing key yields OFF, so this returns null only when no preference file is available.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * getPreferences(0) is the activity's private file; listIndex is the row saveListState stored,
	 * 0 when never saved.
	 */
	private void restoreListScroll() {
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's player state and current index, using a synchronous commit.
	 */
	private void saveListState() {
		if (this.layoutManager == null) {
			return;
		}
		int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (n == -1) {
			n = 0;
		}
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putInt("listIndex", n);
				if (this.playlist != null) {
					edit.putString("playerState", this.playlist.playerState.name());
					edit.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * True whenever the service holds a matching playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) apps needed no runtime grant for system settings, so the check
	 * passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE means no radio, for
	 * example on Wi-Fi-only tablets.
	 */
	private boolean hasCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares with the MEDIA_MOUNTED state string; read-only storage reports a different state
	 * and fails.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present, its action view is expanded; otherwise refreshAnimating
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
			return;
		}
		this.refreshAnimating = true;
	}

	/**
	 * Collapses the item when there is one and always clears the pending request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. If the service holds
	 * this playlist, the bar, times and title come from the service; otherwise everything resets
	 * to an idle display.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no title view is cached, no text was set, or
					// it shows no_track, so a more specific status is not overwritten.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int j = this.audioService.getPosition();
					if (j != -1) {
						this.seekBar.setProgress(j);
						this.setCurrentTimeText(TimeFormatter.format(j));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int k = this.audioService.getDuration();
					if (k != -1) {
						this.setTotalTimeText(TimeFormatter.format(k));
					} else {
						this.setTotalTimeText("0:00");
					}
					// Starts the once-per-second progress loop only while the service is playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Seeks only on user drags of this playlist; programmatic setProgress calls arrive
				// with fromUser false and are ignored.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
						if (b) {
							if (Audio100939.this.audioService != null) {
								if (Audio100939.this.isPlayingThisPlaylist()) {
									Audio100939.this.audioService.seekTo(n);
								}
								Audio100939.this.setCurrentTimeText(TimeFormatter.format(n));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Parks this playlist in the manager's static slot before the save request, which reads it
	 * from there; completion arrives as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.seltatix.indiafmradios.Audio100939.PlaylistManager.action.SAVE", null, this, Audio100939_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100939_playlist.json");
		Audio100939_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The view is forced visible after stopping, since the blink may have left it hidden.
	 */
	private void stopBlink() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(final int n) {
		if (n < 0) {
			return;
		}
		this.playTrackAt(n);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100939");
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			final AudioItem item = this.playlist.getItem(n);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasCellularPhone()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio100939_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio100939.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int n, final int n2, final Intent intent) {
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			}
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
			intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			this.startService(intent);
			getEventName();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio100939");
		} else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		} else if (id == R.id.stop) {
			if (this.audioService == null) {
				return;
			}
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		} else {
			// Previous and next go through the service when it holds this playlist; otherwise only
			// this screen's current row moves and the list redraws, without any playback.
			if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			// The shuffle button toggles between the two modes; the repeat button cycles OFF to
			// ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
			if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1: {
						// Each sound action first needs the write-settings grant, then the storage
						// grant, before setAsSound runs; request codes 1, 2 and 3 keep the sound
						// type through both steps.
						if (this.ringtoneAllowed) {
							if (this.canWriteSettings()) {
								this.ensureStoragePermission(1, itemId);
							} else {
								this.requestWriteSettingsPermission(1, itemId);
							}
						}
						break;
					}
					case 2: {
						if (this.notificationAllowed) {
							if (this.canWriteSettings()) {
								this.ensureStoragePermission(2, itemId);
							} else {
								this.requestWriteSettingsPermission(2, itemId);
							}
						}
						break;
					}
					case 3: {
						if (this.alarmAllowed) {
							if (this.canWriteSettings()) {
								this.ensureStoragePermission(3, itemId);
							} else {
								this.requestWriteSettingsPermission(3, itemId);
							}
						}
						break;
					}
					case 4: {
						if (this.shareAllowed) {
							Intent shareIntent = null;
							if (this.playlist != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item != null) {
									final String describeTrack = this.describeTrack(item);
									final String text = describeTrack.length() == 0
											? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
											: describeTrack;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								this.startActivity(shareIntent);
							}
						}
						break;
					}
					case 11: {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
								// Separate request codes keep the two PendingIntents apart; with
								// flags 0, a matching earlier PendingIntent would otherwise be
								// returned with its old extras.
								final int requestCode = IdGenerator.next();
								final Playlist playlist = this.playlist;
								final String title = item.title;
								final Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100939_PlaylistManager.getPrefsName());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
								}
								final Intent loadIntent = Audio100939_PlaylistManager.createLoadIntent(this, "Audio100939_playlist.json");
								// The playlist load request travels inside the play intent, so
								// whoever receives the play intent can trigger a reload of the
								// saved playlist file.
								intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
								if (service != null) {
									// Group 11 downloads and then plays; the play intent goes to
									// the bound cache service, or, when none is bound, to a
									// started AudioCacheService as its AUTOPLAY_INTENT extra.
									if (this.cacheService != null) {
										this.cacheService.download(item.uri, false, true, service);
									} else {
										final Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", service);
										this.startService(downloadIntent);
									}
									getEventName();
									this.getActivityTitleForAnalytics();
									Analytics.logEvent("Audio", "Play", "Audio100939");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case 12: {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
								// Group 12 only queues the download, directly or through a started
								// service; group 13 cancels it and needs the bound service.
								if (this.cacheService == null) {
									final Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
									this.startService(downloadIntent);
								} else {
									this.cacheService.requestDownload(item.uri);
								}
							}
						}
						break;
					}
					case 13: {
						if (this.playlist != null && this.cacheService != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								this.cacheService.cancelDownload(item.uri);
							}
						}
						break;
					}
					case 14:
					case 15: {
						this.playTrackAt(itemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio100939");
						break;
					}
					case 16: {
						// Pause and stop act only when the row is the current track of the
						// service's playlist, so long-pressing another row does not stop what is
						// playing.
						if (this.audioService != null && this.playlist != null
								&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayOnStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
						break;
					}
					case 17: {
						if (this.audioService != null && this.playlist != null
								&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayOnStart(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
						break;
					}
					// Restarting the current track seeks to 0 and resets its stored progress; for
					// any other row only the stored progress resets, which needs the cache
					// service.
					case 18: {
						if (this.audioService != null && this.playlist != null) {
							boolean changed = false;
							if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.startIndex = 0;
								this.audioService.setPlayOnStart(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null) {
									this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
								}
								changed = true;
							} else if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case 19: {
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								if (this.cacheService == null) {
									final Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
									this.startService(deleteIntent);
								} else {
									this.cacheService.deleteCached(item.uri);
								}
							}
						}
						break;
					}
					default: {
						return super.onContextItemSelected(menuItem);
					}
				}
			} else {
				// The selected track becomes pendingTrack and dialog 3 opens; onPrepareDialog then
				// starts the actual lookup.
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.pendingTrack = item;
						this.showDialog(3);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio100939_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}
		boolean restoringTrackInfo = false;
		// Restoring a lookup in progress counts as restoring the details, which changes the
		// maximum age passed to loadPlaylist below.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = this.getIntent();
		boolean fromNotification = false;
		// Launch extras are read only on a fresh start; a recreated screen must not repeat the
		// launch's auto-play.
		if (intent != null && bundle == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: opened normally gives true, opened from a notification or recreated after
		// rotation gives false.
		this.autoPlayPending = (bundle == null && !fromNotification);
		// When the manager is idle, an expandable playlist is requested from it and a plain one is
		// built at once; when it is busy, its pending broadcast will deliver the playlist.
		if (!Audio100939_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100939_track_types, R.array.Audio100939_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// 86,400,000 ms is 24 hours, the maximum age of the saved file normally accepted;
				// 0 is passed while track details are shown or being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio100939/playlist_47";
				final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio100939_track_files,
						R.array.Audio100939_track_titles, R.array.Audio100939_track_descriptions, R.array.Audio100939_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio100939_track_types, R.array.Audio100939_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio100939_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// STREAM_MUSIC makes the hardware volume keys change playback volume on this
		// screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The rotation is recorded once at creation.
		final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 selects the theme-derived colors; onToolbarSwatchReady reapplies them with the
		// toolbar's own color later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int n) {
		switch (n) {
			default: {
				return super.onCreateDialog(n);
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// removeDialog drops the managed dialog so a recreated screen does not
						// bring it back after the lookup is abandoned.
						if (Audio100939.this.pendingTask != null) {
							Audio100939.this.pendingTask.cancel(true);
							Audio100939.this.pendingTask = null;
							Audio100939.this.pendingTrack = null;
							Audio100939.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				// The layout is inflated once per dialog creation and kept in trackInfoView; both
				// ways of closing clear showingTrackInfo so the dialog is not restored after
				// rotation.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								Audio100939.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								Audio100939.this.showingTrackInfo = false;
							}
						}).create();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			default: {
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.refresh: {
				// The scroll row is saved before expanding so refreshPlaylistAdapter can restore
				// it when the expanded list arrives.
				this.saveListState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio100939");
				return true;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.share: {
				String string = "";
				// Share text prefers the service's now-playing text plus the current item's uri
				// when shareable; otherwise the playlist's current track is described, and an
				// empty result falls back to the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						string = this.getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isShareable()) {
						if (string.length() > 0) {
							string += " ";
						}
						string += item.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					string = this.describeTrack(this.playlist.getCurrentItem());
				}
				final String shareText = string.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
						: string;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						text = this.trackInfoTitle;
					} else {
						text = this.getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text show only with a non-empty value and
				// are hidden otherwise; the title instead falls back to track_has_no_title.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (viewById != null) {
						viewById.setVisibility(View.VISIBLE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(this.trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById != null) {
						viewById.setVisibility(View.GONE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (viewById3 != null) {
						viewById3.setVisibility(View.VISIBLE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.VISIBLE);
					}
					if (textView3 != null) {
						textView3.setText(this.trackInfoAlbum);
						textView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById3 != null) {
						viewById3.setVisibility(View.GONE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.GONE);
					}
					if (textView3 != null) {
						textView3.setVisibility(View.GONE);
					}
				}
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (viewById5 != null) {
						viewById5.setVisibility(View.VISIBLE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.VISIBLE);
					}
					if (textView4 != null) {
						textView4.setText(this.trackInfoYear);
						textView4.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById5 != null) {
						viewById5.setVisibility(View.GONE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.GONE);
					}
					if (textView4 != null) {
						textView4.setVisibility(View.GONE);
					}
				}
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (viewById7 != null) {
						viewById7.setVisibility(View.VISIBLE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.VISIBLE);
					}
					if (textView5 != null) {
						textView5.setText(this.trackInfoShoutcast);
						textView5.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById7 != null) {
						viewById7.setVisibility(View.GONE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.GONE);
					}
					if (textView5 != null) {
						textView5.setVisibility(View.GONE);
					}
				}
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(View.VISIBLE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText(this.trackInfoDescription);
						textView6.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring the position
						// saved in the bundle; this branch returns early, after the description
						// section, its last step.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio100939.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (viewById9 != null) {
						viewById9.setVisibility(View.GONE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.GONE);
					}
					if (textView6 != null) {
						textView6.setVisibility(View.GONE);
					}
				}
			}
		} else if (n == 3) {
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				// A live stream with a uri different from lastHtml gets a fresh stream lookup
				// whose result goes to showTrackInfo; a uri equal to lastHtml shows empty info at
				// once.
				if (track.type.isLiveStream()) {
					if (this.hasNewHtml(track.uri)) {
						this.pendingTrack = track;
						final StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
							@Override
							public final void onResult(final TrackInfo trackInfo) {
								Audio100939.this.showTrackInfo(track, trackInfo);
							}

							// Only codes -3 and -1 keep the page in lastHtml, so that stream is
							// not fetched again.
							@Override
							public final void onError(final String html, final int code) {
								if (code == -3 || code == -1) {
									Audio100939.this.lastHtml = html;
								}
							}
						});
						this.pendingTask = streamTask;
						streamTask.execute(new String[]{track.uri});
						return;
					}
					this.showTrackInfo(track, TrackInfo.empty());
					return;
				}
				this.pendingTrack = track;
				// A file's dialog shows its tags' artist, album and year with the track's own title and description.
				final TrackInfoListener infoCallback = new Audio100939TrackMetadataListener(this, track);
				// Files bundled as assets are read through a file descriptor, while other files
				// are read from their uri by StreamInfoTask.
				if (track.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					this.pendingTask = assetTask;
					try {
						final String s = track.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens the uri as given.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						this.pendingTask = null;
						this.pendingTrack = null;
						if (this.handler != null) {
							this.handler.post(new ShowTrackInfoTask(this, track));
						}
						return;
					}
				}
				final StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
				this.pendingTask = streamTask;
				streamTask.execute(new String[]{track.uri});
				return;
			}
			// Without a pending track, there is nothing to look up, so the progress dialog is
			// removed on a later loop pass instead of during preparation.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio100939.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				MenuItem menuItem;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem item2 = menu.findItem(R.id.repeat_mode);
		if (item2 != null) {
			final SubMenu subMenu2 = item2.getSubMenu();
			if (subMenu2 != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int n = R.id.repeat_mode_off;
				switch (repeatMode) {
					default: {
						n = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS: {
						n = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						n = R.id.repeat_mode_single;
						break;
					}
				}
				final MenuItem item3 = subMenu2.findItem(n);
				if (item3 != null) {
					item3.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
			case 3: {
				// An empty array counts as refused.
				if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			case 2: {
				if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case 1: {
				if (array2.length > 0 && array2[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(n, array, array2);
				break;
			}
		}
		// The request is dropped whatever the outcome, so a later result cannot act on an old row.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			final PlaylistStatus status = Audio100939_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		bundle.putString("LastBad7Html", this.lastHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is open; otherwise
		// no position is stored and the restore defaults to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
			// travel with the binding intent.
			final Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			intentFilter3.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter4 = new IntentFilter("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter4.addAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter4.addAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter4.addAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter4.addAction("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.ERROR");
			intentFilter4.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
			}
		}
		// Refreshing now shows an idle display until the connection arrives, when
		// onServiceConnected refreshes again.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio100939_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Clearing bindRequested lets the next onStart bind again.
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
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Clearing the cached views makes the next lookups find fresh views and stops the progress
		// loop at its next tick.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(n);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	/**
	 * All three are created in the constructor and are not replaced afterwards.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private Runnable progressRunnable;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another screen's playlist are ignored entirely, including errors
			// and title changes.
			if (!Audio100939.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// Each state adjusts buttons, blink, bar and title, and every state change redraws
				// the rows so the current row shows the new state.
				final AudioService.PlaybackState value = AudioService.PlaybackState.valueOf(stringExtra);

				switch (value) {
					case Preparing: {
						if (Audio100939.this.audioService != null) {
							Audio100939.this.setTrackTitle(Audio100939.this.audioService.getNowPlayingText());
						}
						Audio100939.this.updatePlayPauseButtons(true);
						Audio100939.this.stopBlink();
						if (Audio100939.this.seekBar != null) {
							Audio100939.this.seekBar.setProgress(0);
						}
						Audio100939.this.setCurrentTimeText("0:00");
					}
					break;

					case Stopped: {
						if (Audio100939.this.seekBar == null) {
							Audio100939.this.seekBar = (SeekBar) Audio100939.this.findViewById(R.id.seekbar);
						}
						if (Audio100939.this.seekBar != null) {
							Audio100939.this.seekBar.setProgress(0);
						}
						Audio100939.this.setCurrentTimeText("0:00");
						Audio100939.this.updatePlayPauseButtons(false);
						Audio100939.this.stopBlink();
						// Stopping blanks the title unless it already shows no_track.
						if (Audio100939.this.statusText != null && !Audio100939.this.statusText.equals(Audio100939.this.getString(R.string.no_track))) {
							Audio100939.this.setTrackTitle("");
						}
					}
					break;

					case Playing: {
						Audio100939.this.updatePlaybackUi();
						Audio100939.this.updatePlayPauseButtons(true);
						Audio100939.this.stopBlink();
					}
					break;

					// Paused shows the play button and starts blinking the elapsed time.
					case Paused: {
						Audio100939.this.updatePlayPauseButtons(false);
						if (Audio100939.this.blinkController != null) {
							Audio100939.this.blinkController.start();
						}
					}
					break;

					default:
						break;
				}

				final RecyclerView.Adapter adapter = Audio100939.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio100939.this.seekBar != null) {
					final int intExtra2 = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					Audio100939.this.seekBar.setProgress(intExtra2);
					Audio100939.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
				}
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra4 = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. Example: the service is Stopped and the title
				// shows a track name, so a new non-empty text becomes "" rather than reviving the
				// old name.
				if (stringExtra4 == null || stringExtra4.length() == 0) {
					stringExtra4 = Audio100939.this.getString(R.string.no_track);
				} else if (Audio100939.this.audioService != null && Audio100939.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio100939.this.statusText != null && !Audio100939.this.statusText.equals(Audio100939.this.getString(R.string.no_track))) {
					stringExtra4 = "";
				}
				Audio100939.this.setTrackTitle(stringExtra4);
				return;
			}
			// TRACK_CHANGED causes no change here; ERROR puts its message into the title when one
			// is present.
			if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
					final String stringExtra5 = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
					if (stringExtra5 != null) {
						Audio100939.this.setTrackTitle(stringExtra5);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Cache broadcasts need no handling in this screen.
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) return;
			"com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean updateService = true;
			if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service keeps its own playlist when it has none bound or holds a different
				// one; the check runs against the playlist this screen held before the reload.
				if (Audio100939.this.audioService == null
						|| Audio100939.this.audioService.getPlaylist() != null && !Audio100939.this.audioService.getPlaylist().matches(Audio100939.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio100939.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio100939.this.getShuffleMode();
				// The saved modes override whatever the loaded file contained, so the user's
				// current shuffle and repeat choices survive a reload.
				final Playlist loadedPlaylist = Audio100939_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio100939.this.playlist = loadedPlaylist;
					Audio100939.this.playlist.repeatMode = repeatMode;
					Audio100939.this.playlist.shuffleMode = shuffleMode;
					Audio100939.this.syncServicePlaylist(Audio100939.this.playlist);
					Audio100939.this.refreshPlaylistAdapter();
					Audio100939.this.updateShuffleIndicator(Audio100939.this.getShuffleMode());
					Audio100939.this.updateRepeatIndicator(Audio100939.this.getRepeatMode());
					// The loaded playlist is saved straight back, so the file reflects the modes
					// just applied.
					Audio100939.this.savePlaylist();
					if (updateService) {
						Audio100939.this.audioService.setPlaylist(Audio100939.this.playlist);
						Audio100939.this.audioService.startIndex = 0;
					}
					Audio100939.this.updatePlaybackUi();
					if (Audio100939.this.audioService != null && Audio100939.this.isPlayingThisPlaylist()) {
						final AudioService.PlaybackState state = Audio100939.this.audioService.getState();
						if (state == AudioService.PlaybackState.Paused && Audio100939.this.blinkController != null) {
							Audio100939.this.blinkController.start();
						}
					}
				}
				return;
			}
			// No usable saved file, so the playlist is rebuilt from the resource arrays.
			if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio100939.this.expandPlaylist();
				return;
			}
			// The expansion result is adopted like a load but not saved again, since the expand
			// request asked the manager to save; the spinner stops even when no playlist was
			// delivered.
			if ("com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio100939.this.audioService == null
						|| Audio100939.this.audioService.getPlaylist() != null && !Audio100939.this.audioService.getPlaylist().matches(Audio100939.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio100939.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio100939.this.getShuffleMode();
				final Playlist expandedPlaylist = Audio100939_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio100939.this.playlist = expandedPlaylist;
					Audio100939.this.playlist.repeatMode = repeatMode;
					Audio100939.this.playlist.shuffleMode = shuffleMode;
					Audio100939.this.syncServicePlaylist(Audio100939.this.playlist);
					Audio100939.this.refreshPlaylistAdapter();
					Audio100939.this.updateShuffleIndicator(Audio100939.this.getShuffleMode());
					Audio100939.this.updateRepeatIndicator(Audio100939.this.getRepeatMode());
					if (updateService) {
						Audio100939.this.audioService.setPlaylist(Audio100939.this.playlist);
						Audio100939.this.audioService.startIndex = 0;
					}
				}
				Audio100939.this.stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no action; of the error statuses, only ERROR_EXPANDING stops
			// the spinner.
			if (!"com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.seltatix.indiafmradios.Audio100939.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (PlaylistStatus.valueOf(stringExtra)) {
						case ERROR_EXPANDING:
							Audio100939.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on storage and with the
	 * service's playback, off the main thread; onPostExecute redraws the list when anything
	 * changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio100939 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				final boolean cacheReadable = NetworkState.isStorageAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (this.activity.audioService != null) {
					final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// isCurrent is only acted on together with playingThisPlaylist, so the
					// placeholder item's match result does not affect another playlist.
					final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded whose file is missing, or whose
									// storage is unreadable, loses its downloaded flag.
									if (!(cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued cacheable files start downloading when downloads are
								// allowed; a PLAYING or STREAMING record that is not the service's
								// current track becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves its record unchanged.
							if (playingThisPlaylist && isCurrent) {
								final CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run, since nothing is known about
					// playback.
					final int size = this.activity.playlist.size();
					for (int j = 0; j < size && !this.isCancelled(); j++) {
						final AudioItem item = this.activity.playlist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				final AudioCacheService cacheService = this.activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean) o;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The split-out track info helper ShowTrackInfoTask calls these steps.
	// Ends the lookup.
	void clearTrackInfoRequest() {
		this.pendingTask = null;
		this.pendingTrack = null;
	}

	// The filled dialog starts at its top.
	void updateTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	void prepareTrackInfoDialog() {
	}
}
