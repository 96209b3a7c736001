package com.seltatix.indiafmradios;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.seltatix.indiafmradios.AudioService.PlaybackState;
import com.seltatix.indiafmradios.CacheItem.CacheState;
import com.seltatix.indiafmradios.Playlist.AdvanceReason;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/*
 * Music player with transport controls, track info from both online
 * streams and locally-saved files, and the ability to set ringtones, notification
 * sounds and alarm sounds. Includes support for audio file caching.
 */
public class Audio100948 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request codes for the storage permission, one per sound type. They are also stored in
	 * pendingPermissionRequest, where -1 means none is pending.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Passed to SetRingtoneService as the ringtone type. The values equal
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and getRingtoneTypeName
	 * throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids tell onContextItemSelected which action was chosen, while the item id
	 * holds the track position. onCreateContextMenu adds only the track-info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_AUTOPLAY_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL = 13;
	private static final int GROUP_AUTOPLAY_STREAM = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_AUTOPLAY_PAUSE = 16;
	private static final int GROUP_AUTOPLAY_STOP = 17;
	private static final int GROUP_AUTOPLAY_SEEKSTART = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Holds the shuffle and repeat modes as enum names. The list position is kept elsewhere, in
	 * getPreferences(0).
	 */
	private static final String PREFS_SHARED_PREFERENCES_NAME = "com.seltatix.indiafmradios.AudioActivity";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	private static boolean sAllowRetain = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;

	private AudioService audioService;                         // audio player service currently in use
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;               // audio cache service currently in use
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;                                // track info view
	int     trackInfoScrollY;                                  // description view scroll position
	String  trackInfoTitle;                                    // title of the playlist track OR title plus stream name
	String  trackInfoAlbum;                                    // album
	String  trackInfoArtist;                                   // artist
	String  trackInfoYear;                                     // track year
	String  trackInfoShoutcast;                                // stream status info
	String  trackInfoDescription;                              // description
	AudioItem pendingItem;                                     // track whose metadata we're currently getting
	TrackInfoTask pendingTask;                                 // an AsyncTask that is getting metadata
	/**
	 * Saved and restored through the instance state, so a stream that gave no info isn't looked up
	 * again after recreation.
	 */
	volatile String lastBadHtml;                               // URL of the last stream whose lookup gave no info

	private boolean playlistIsExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem repeatMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	boolean showingTrackInfo;
	private Playlist playlist;				// AudioItem list to display
	private LoadTask cacheObserver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameId = -1;
	/**
	 * Both reset to -1 together whenever a request finishes or is dropped.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionAux = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB colors for the indicators' on and off states; applyThemeColors replaces them.
	 */
	private int shuffleOnColor = 0xdfffffff;
	private int shuffleOffColor = 0xdfffffff;
	/**
	 * playerBound is true only between onServiceConnected and onStop or a disconnect.
	 * playerBinding covers the time from bindService until onStop.
	 */
	private boolean playerBound     = false;
	private boolean playerBinding   = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled    = false;
	private boolean shareEnabled    = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Code for playing, pausing, stopping, etc., the playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			  // Get the service instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			// Refreshed first, so the controls match the service even when no playlist is handed
			// over below.
			updateSeekBarAndControls();
			// A pause already in effect when binding completes starts the blinking here, because
			// the receiver reacts only to state changes it is told about.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service gets this playlist when it has none. If the service holds an equal
				// playlist, this activity adopts the service's instance, so index and state
				// changes made through either reference are seen by both. Any other playlist in
				// the service is left in place.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A specific track from the launch intent wins over plain auto-play of track 0.
				// Both requests are cleared so playback starts once. refreshPlaylistView handles
				// them too if the playlist arrives after the service.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio100948_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// Blinks the current time view while playback is paused.
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible.
			// hideTrackInfoLoading stops the blinking and leaves the view visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops the update loop once the service reference is cleared, as onDestroy does.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPos = audioService.getPosition();
				// -1 means the position isn't known; the time then reads "0:00".
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormatter.format(currentPos));
				}
				else {
					seekBar.setProgress(currentPos);
					setCurrentTimeText("0:00");
				}

				// Reschedules itself every 1000 ms only while playing, so pausing or stopping ends
				// the loop. updateSeekBarAndControls starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds a string describing the given audio item, suitable for
	 * sending to an activity that accepts plain text -- a file or 
	 * podcast title and possibly a URL if it's shareable.
	 * @param item An AudioItem object.
	 * @return A string describing the item.
	 */
	private String buildShareText(AudioItem item) {
		// Example: title "Song", album "Live", no artist and year "2001" give "Song (Live, 2001)";
		// a shareable item then adds a space and its URL. With no title only the URL is used, and
		// with neither an empty string is used. The result is always wrapped in
		// R.string.listening_to, so it is never empty.
		String urlAndTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String setlistTitle = item.album;
				String setlistArtist = item.artist;
				String date = item.year;
				boolean hasSetlistTitle = (setlistTitle != null && setlistTitle.length() > 0);
				boolean hasSetlistArtist = (setlistArtist != null && setlistArtist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				// The parentheses are added only if album, artist or year is non-empty. Entries
				// appear in that order, separated by commas.
				if (hasSetlistTitle || hasSetlistArtist || hasDate) {
					// Put the album, artist and year in parentheses
					// after the plain old item title.
					title += " (";
					if (hasSetlistTitle) {
						title += setlistTitle;
						if (hasSetlistArtist) {
							title += ", " + setlistArtist;
						}
						if (hasDate) {
							title += ", " + date;
						}
					}
					else if (hasSetlistArtist) {
						title += setlistArtist;
						if (hasDate) {
							title += ", " + date;
						}
					}
					else if (hasDate) {
						title += date;
					}
					title += ")";
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += ' ';
					}
					urlAndTitle = title + item.uri;
				}
				else {
					urlAndTitle = title;
				}
			}
			else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					urlAndTitle = item.uri;
				}
			}
		}
		String result = getString(R.string.listening_to, urlAndTitle); 
		return result;
	}

	/**
	 * Called when the user long-clicks and selects "Set as Ringtone" (or Notification
	 * Sound or Alarm Sound) from the context menu for a track. Makes sure the app may
	 * write to external storage before setting the sound.
	 * @param requestType One of the PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_* constants.
	 * @param aux Auxiliary information whose use depends on the request. If it's from
	 *              the "Set as Ringtone" menu item, it's the selected track number.
	 */
	private void requestRingtonePermission(int requestType, int aux) {
		// The request is remembered so the rationale dialog, onActivityResult and
		// onRequestPermissionsResult know which sound type and track it is for. -1 in both fields
		// means none is pending.
		pendingPermissionRequest = requestType;
		pendingPermissionAux = aux;
		// Check if we have write permission.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// No, we don't. Should we explain first?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed, then ask again.
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The remembered request type doubles as the request code,
										// which onRequestPermissionsResult switches on.
										ActivityCompat.requestPermissions(Audio100948.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any answer other than the positive button drops the
										// request.
										pendingPermissionRequest = -1;
										pendingPermissionAux = -1;
										break;
								}
							}
						},
						// Cancel listener
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionAux = -1;
							}
						}
				);
			} else {
				// Ask the system for the permission. The result arrives in
				// onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted.
			switch (requestType) {
				case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtoneFromItem(aux, RINGTONE_TYPE_RINGTONE);
					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setRingtoneFromItem(aux, RINGTONE_TYPE_NOTIFICATION);
					break;
				case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
					setRingtoneFromItem(aux, RINGTONE_TYPE_ALARM);
					break;
			}
			// Cleared here because no permission result will arrive for a request that was already
			// granted.
			pendingPermissionRequest = -1;
			pendingPermissionAux = -1;
		}
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
		// PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist. maxAgeMillis is the oldest
		// saved file to accept, and callers pass 86400000 (one day) or 0. The file name must match
		// the one used by savePlaylist and expandPlaylist.
		Intent playlistIntent = new Intent("com.seltatix.indiafmradios.Audio100948.PlaylistManager.action.LOAD",
				null, this, Audio100948_PlaylistManager.class);
		playlistIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",   "Audio100948_playlist.json");
		playlistIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Replaces the "getting track info" spinner with the dialog that
	 * displays the retrieved metadata.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Cleared right away so onSaveInstanceState no longer saves the item as a lookup in
		// progress.
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			// Posted to uiHandler, which was created with the activity, so the dialog calls run on
			// that thread whichever thread delivers the result.
			Runnable r = new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String line1;
					String line2;
					if (info == null || info == TrackInfo.empty()) {
						line1 = item.title;
						line2 = "";
					}
					else {
						// Example for a stream named "Stream A": the title becomes the track
						// title, a blank line, then "Stream A". The status text lists online
						// state, current and unique listeners, peak, maximum and bitrate, one per
						// line.
						line2 = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							line1 = item.title + line2 + line2 + info.getSongTitle();
						}
						else {
							line1 = item.title;
						}
						line2 = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ line2
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ line2
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ line2
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ line2
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Lookups supply only title, status and description. The other fields are
					// blanked so onPrepareDialog hides their sections instead of showing an
					// earlier track's values.
					trackInfoTitle = line1;
					trackInfoShoutcast = line2;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			};
			uiHandler.post(r);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode of the current playlist, if there is
	 * one, and also sets the highlighted state of the shuffle
	 * mode indicator.
	 * @param mode The new shuffle setting to use.
	 * @param toastText Text to display in a toast; ignored if it's null or empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders the playlist at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// A service playlist with the same content as this one isn't shuffled a second
					// time. This matters when both refer to the same object, which a second
					// shuffle would reorder again.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the new shuffle setting to the shared preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name; loadSavedShuffleMode reads it back with valueOf. commit
				// writes synchronously.
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode of the current playlist, if there is
	 * one, and also sets the highlighted state of the repeat mode
	 * indicator.
	 * @param mode The new repeat setting to use.
	 * @param toastText Text to display in a toast; ignored if it's null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service is told through setRepeatMode rather than through its playlist's field.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the new repeat setting to the shared preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// "Playing" is shown only when the service plays this activity's playlist. Exactly one of
		// the two buttons is visible.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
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
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the given URL is not null and differs from the
	 * most recently recorded bad stream URL, if any.
	 * @param url     URL of the item to lookup the metadata for.
	 * @return true if it's a new URL; false otherwise.
	 */
	private boolean isNewBadHtml(String url) {
		boolean result = false;
		// A null URL counts as not new. While lastBadHtml is null, every non-null URL is new.
		if (url != null && !url.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns whether the given cached file name refers to an existing file.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// False when the cache service isn't connected, or when the name is null or empty.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Called when the user long-clicks and selects "Set as Ringtone" (or Notification
	 * Sound or Alarm Sound) from the context menu for a track while the app is not
	 * allowed to modify system settings. Explains why, then opens the system screen
	 * where the user can allow it.
	 * @param requestType One of the PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_* constants.
	 * @param aux Auxiliary information whose use depends on the request. If it's from
	 *              the "Set as Ringtone" menu item, it's the selected track number.
	 */
	private void requestWriteSettingsPermission(int requestType, int aux) {
		pendingPermissionRequest = requestType;
		pendingPermissionAux = aux;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's own entry on the settings
								// screen.
								intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
								// The answer comes back in onActivityResult under
								// REQUEST_WRITE_SETTINGS. That method then goes on to the storage
								// permission with the remembered values.
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionAux = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionAux = -1;
					}
				}
		);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current
	 * track and playback state from the service's playlist where they match.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds newPlaylist itself, its current index is kept.
				// Otherwise the service must hold the same playlist as newPlaylist; if it
				// doesn't, the method returns and the service keeps its own playlist.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Carries the playing track over. The service's index is used if it still
					// points at the current item; otherwise the item is looked up in the new
					// playlist, first as an item and then by URL. Example: a refreshed list where
					// the playing track moved from position 3 to 5 gets index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 (track not found) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist, so rows show
				// the player's real state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/*
	 *  Code for toasts.
	 */

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the theme colors to the views that compose the
	 * bottom player controls.
	 * @param color The new theme color, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		int onColor;
		// -1 means "take the color from the theme". It is also the int value of opaque white
		// (0xFFFFFFFF), so that exact color can't be passed in.
		if (color != -1) {
			onColor = color;
			shuffleOnColor = color;
		}
		else {
			// Take the color from the theme's 'toolbar_theme' attribute, if any.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme, the previous shuffleOnColor stays in use; at first that is
			// the field's initial value.
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
				onColor = color;
				shuffleOnColor = color;
			}
			else {
				onColor = shuffleOnColor;
			}
		}
		// Transport buttons, title and time texts below use shuffleOnColor, and the shuffle and
		// repeat indicators use shuffleOffColor. Only the toolbar-theme step can make the two
		// differ.
		shuffleOffColor = onColor;

		// Derive the indicator color from the toolbar theme, if any.
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			onColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), onColor);
			shuffleOffColor = onColor;
		}

		// Apply the color to the transport buttons.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(shuffleOnColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(shuffleOnColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply the indicator color to the indicator buttons.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(shuffleOnColor);
		}
	}

	/**
	 * Starts an intent to set the specified ringtone to the Nth item in the track
	 * list.
	 * @param item         The index (position) in the playlist of the track to
	 *                     use for the new ringtone.
	 * @param ringtoneType One of the ringtone type constants defined in this class:
	 *                       RINGTONE_TYPE_RINGTONE
	 *                       RINGTONE_TYPE_NOTIFICATION
	 *                       RINGTONE_TYPE_ALARM
	 */
	private void setRingtoneFromItem(int item, int ringtoneType) {
		// Checked in order: storage mounted, playlist present, valid index, not a live stream, and
		// for ringtones a device that reports a phone type. Each failure shows a toast and sets
		// nothing. Notification and alarm sounds skip the phone check.
		if (isExternalStorageMounted()) {
			if (playlist!= null) {
				AudioItem selectedItem;
				if (playlist.isValidIndex(item)) {
					selectedItem = playlist.getItem(item);
				}
				else {
					selectedItem = null;
				}
				if (selectedItem!= null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneIdle() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						// Give the user a hint about why setting the ringtone won't work.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService does the work. It reports through the RINGTONE_SET
						// and ERROR broadcasts that SetRingtoneReceiver listens for.
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the right-side display in the time view in the bottom controls.
	 * @param timeString The right-side display string, e.g. "12:34", or empty
	 *                   or null for no time.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/*
	 * Methods that do basic track play/pause/stop operations.
	 */

	private void playTrackAt(int index)
	{
		if (playlist != null) {
			// The playlist's index is set first, even when nothing ends up playing.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem clickedItem = (adapter != null ? adapter.getItem(index) : null);
		// Nothing plays when the adapter has no item at index or the service isn't connected yet.
		if (clickedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnStart(false);

				// Start playback immediately using the intent.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index extra picks the track; the playlist itself was handed over just
				// above.
				playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the cached title view makes updateSeekBarAndControls treat the title as
				// stale and take the new track's title from the service.
				trackTitleView = null;
				// If not yet bound, playerConnection refreshes the controls on connect; otherwise
				// they are refreshed here.
				if (!playerBound) {
					playerBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBarAndControls();
				}
			}
		}
	}

	/**
	 * Fills the left-side current position display in the time view in the bottom controls.
	 * @param timeString The left-side display string, e.g. "12:34", or empty or null.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Returns the analytics event name for this activity type.
	 * @return the type name in lowercase with "_event" added to the end.
	 */
	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RINGTONE_TYPE_* values are accepted.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	/**
	 * Sets the track title text in the bottom music controls and
	 * remembers it.
	 * @param text The new track title text, or empty or null for no title.
	 */
	private void setTrackTitleText(final String text) {
		// statusText is kept even without a view. It is saved in the instance state and compared
		// with the "no track" text elsewhere.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds the playlist from the track resources and asks the
	 * playlist manager to expand and save it in the background.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.seltatix.indiafmradios.Audio100948.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio100948_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Must match the key onCreate uses for the same playlist.
		expander.id = "Audio100948/playlist_18";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The playlist to expand is published to the manager before its service is started.
		Audio100948_PlaylistManager.setCurrentPlaylist(expander.build());

		// Track data comes from four parallel resource arrays. The result is to be saved to the
		// same file that startPlaylistLoad reads.
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",   R.array.Audio100948_track_files);
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",  R.array.Audio100948_track_titles);
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100948_track_descriptions);
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100948_track_types);
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",       "Audio100948_playlist.json");
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The progress stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop.
		showRefreshAction();
	}

	private void refreshPlaylistView() {
		// Make sure the RecyclerView exists.
		if (recyclerView == null) {
			return;
		}
		// Also make sure that it has the adapter.  If not, create a new one and
		// associate it with the RecyclerView.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap in the current playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100948));
		}
		else {
			// The adapter already exists; give it the current playlist.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the previous list position.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play runs only when the service is active, or paused on another playlist.
				// The request is cleared whether or not it ran.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Gets the object that manages the player's persistent
	 * preferences (shuffle and repeat modes).
	 * @return A SharedPreferences object.
	 */
	private SharedPreferences getPlayerPreferences() {
		// A named file shared by all instances. It is separate from getPreferences(0), which holds
		// the list position.
		SharedPreferences prefs = getSharedPreferences(PREFS_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		return prefs;
	}

	private RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns OFF when nothing is saved. So the playlist's and service's
		// own modes are consulted only if getSharedPreferences returns null, and the saved
		// preference otherwise always wins.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		// Same rule as getRepeatMode: the saved value, defaulting to SEQUENTIAL, takes precedence
		// over the playlist and the service.
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String repeatValue = prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
			// setRepeatMode stores the value by enum name. Renaming or removing a RepeatMode
			// constant makes valueOf throw IllegalArgumentException for users who saved the old
			// name.
			repeatMode = RepeatMode.valueOf(repeatValue);
		}
		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String shuffleValue = prefs.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			// Same storage rule as the repeat mode. A saved name that no longer matches a
			// ShuffleMode constant throws here.
			shuffleMode = ShuffleMode.valueOf(shuffleValue);
		}
		return shuffleMode;
	}

	/**
	 * Restores the list position saved the last time the activity was paused.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Defaults to the top when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Called in onPause() to save the list position.
	 */
	@SuppressLint("ApplySharedPref")
	private void saveListPosition() {
		if (layoutManager != null) {
			// Set to first position unless we can do better.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example in an empty list; the top is
			// saved instead.
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Also save the player state and the current track.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, which the ApplySharedPref suppression above
					// allows.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Gate used by the controls and the broadcast receiver. It is false while the service is
		// unbound or holds another playlist.
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = (playlist.matches(audioService.getPlaylist()));
		}
		return result;
	}

	/**
	 * Returns true if we are allowed to write system settings, or
	 * false if we aren't.
	 * @return true unless this is Marshmallow or above and we have
	 *              not been granted WRITE_SETTINGS permission.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		// Settings.System.canWrite exists from API 23. Earlier versions grant WRITE_SETTINGS at
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Returns whether the device has a phone radio, or whether that can't be determined.
	 * @return false only if the device reports no phone type.
	 */
	private boolean isPhoneIdle() {
		boolean isIdle;
		TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isIdle = true;
		}
		else {
			isIdle = false;
		}
		return isIdle;
	}

	/**
	 * Returns whether or not the external storage device is mounted.
	 * @return True if the external storage is mounted, or false if not.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState(); 
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Shows the refresh action's progress indicator. If the menu item
	 * doesn't exist yet, remembers to show it once the menu is created.
	 */
	private void showRefreshAction() {
		boolean startNow = true;
		// With the menu item known, the indicator is handled now and the flag cleared. Otherwise
		// startProgressWhenReady makes onCreateOptionsMenu call this again once the item exists.
		if (repeatMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(repeatMenuItem);
			startNow = false;
		}
		startProgressWhenReady = startNow;
	}

	/**
	 * Hides the refresh action's progress indicator.
	 */
	private void hideRefreshAction() {
		if (repeatMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(repeatMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, the time and title views and the
	 * play/pause buttons to match the audio service.
	 */
	@SuppressWarnings("unchecked")
	private void updateSeekBarAndControls() {
		// Looked up every time, because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// While the service is missing or holds another playlist, the controls show the stopped,
		// no-track state and the list is redrawn.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			hideTrackInfoLoading();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service title is written only when the view was reset, no title is known yet, or
			// the "no track" text is showing. Error messages and now-playing text set by the
			// broadcast receiver survive later refreshes.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitleText(audioService.getNowPlayingText());
			}
			String currentText;
			int currentPos = audioService.getPosition();
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				currentText = TimeFormatter.format(currentPos);
			}
			else {
				seekBar.setProgress(0);
				currentText = "0:00";
			}
			setCurrentTimeText(currentText);

			int duration = audioService.getDuration();
			String totalText = (duration != -1 ?
					TimeFormatter.format(duration) : "0:00");
			setTotalTimeText(totalText);
			// Starts the progress loop, which stops by itself when playback stops.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// Set up the seekbar listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek, and only in this activity's own playlist. The time
				// text follows the thumb either way.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.seltatix.indiafmradios.Audio100948.PlaylistManager.action.SAVE",
				null, this, Audio100948_PlaylistManager.class);
		playlistIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100948_playlist.json");
		// Published before the service starts, so the manager saves this object.
		Audio100948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Stops the blinking of the current time view and leaves it visible.
	 */
	private void hideTrackInfoLoading() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Playlist adapter callbacks.
	 */

	/**
	 * Starts playing the selected track when tapped.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100948");
	}

	/**
	 * Inflates the long-click menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// No menu items for an invalid position.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id carries the track position, which onContextItemSelected reads back with
			// getItemId.
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The group ID (the first parameter) tells onContextItemSelected()
		// which action was chosen; the item ID is the track position.

		// Add a menu item for setting the ringtone if the feature is enabled and
		// the device is a phone.
		if (ringtoneEnabled && isPhoneIdle()) {
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		// For notification sounds it's the same but the menu item says "notification sound."
		if (notificationEnabled) {
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Same for alarm sounds.
		if (alarmEnabled) {
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// If sharing is enabled, show a "share" menu item.
		if (shareEnabled) {
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio100948_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the result of the system "modify system settings" screen opened
	 * by requestWriteSettingsPermission().
	 * @param requestCode   The request code passed to startActivityForResult().
	 * @param resultCode    The result code returned from the Settings activity. Ignored.
	 * @param data          Intent data, or null. Ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set. Track index 0 is valid; only -1 means nothing is
				// pending. Going back through requestRingtonePermission then checks the storage
				// permission.
				if (pendingPermissionRequest != -1 && pendingPermissionAux != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionAux);
				}
			}
			else {
				// Without WRITE_SETTINGS the request is dropped, and the user has to choose the
				// menu item again.
				pendingPermissionRequest = -1;
				pendingPermissionAux = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the hardware Back button is pressed
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the play/pause/stop/prev/next buttons and
	 * the shuffle and repeat indicators.
	 * @param v        The view the user clicked in.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always hands this activity's playlist to the service. It plays the
				// playlist's current track, or track 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Start playback immediately using the intent.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100948");
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				// Tell the audio service to pause the player.
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				// Tell the audio service to stop the player.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// While the service plays this playlist, prev and next go through the service.
			// Otherwise only the local current index moves and the list is redrawn, without
			// playing anything.
			if (isPlayingCurrentPlaylist()) {
				// If already playing, tell the audio service to go to the previous track.
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE.
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
			}
		}
	}

	/**
	 * Handles context menu clicks on a track row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID holds the position of the row tapped.
		int pos = item.getItemId();
		// -1 means the item isn't one of the track-row entries.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		Intent shareIntent;
		AudioItem selectedItem;
		int groupId = item.getGroupId();
		switch (groupId) {
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				selectedItem = playlist.getItem(pos);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case GROUP_DOWNLOAD:
			if (playlist != null) {
				selectedItem = playlist.getItem(pos);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Only cacheable, non-live items are downloaded. Without a connected cache
					// service the download is requested by intent; otherwise it is requested by a
					// direct call.
					if (audioCacheService == null) {
						// Ask the cache service to start the download.
						Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
						audioCacheService.requestDownload(selectedItem.uri);
					}
				}
			}
			break;
		case GROUP_AUTOPLAY_DOWNLOAD:
			if (playlist != null) {
				selectedItem = playlist.getItem(pos);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Each pending play intent gets its own request code from IdGenerator.
					// PendingIntents that differ only in their extras count as the same, so with
					// flags 0 a shared request code would hand back an earlier intent that still
					// carries that earlier track index and title.
					int notificationId = IdGenerator.next();

					// This intent starts playback once the download is done.
					Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", pos);
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100948_PlaylistManager.getActionPrefix());

					// Store the track title in the play intent.
					String title = selectedItem.title;
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
					}

					// A second intent the service can use to reload the playlist.
					Intent loadIntent = Audio100948_PlaylistManager.createLoadIntent(this, "Audio100948_playlist.json");
					// The reload intent also gets a fresh request code, so an earlier reload
					// PendingIntent is not returned in its place.
					PendingIntent loadPendingIntent = PendingIntent.getService(this,
							IdGenerator.next(), loadIntent, 0);
					playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					PendingIntent pendingPlayIntent = PendingIntent.getService(this,
							notificationId, playIntent, 0);

					// Start the download.
					if (pendingPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio100948");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case GROUP_AUTOPLAY_STREAM:
		case GROUP_PLAY_TRACK:
			playTrackAt(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio100948");
			break;
		case GROUP_AUTOPLAY_STOP:
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist()); 
				// Stop, pause and seek-to-start act on the player only when it plays this playlist
				// and canEdit allows the position.
				if (samePlaylist && playlist.isPlayableAt(pos)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);

					// Tell the audio service to stop the player.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		case GROUP_AUTOPLAY_PAUSE:
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist()); 
				if (samePlaylist && playlist.isPlayableAt(pos)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);

					// Tell the audio service to pause the player.
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case GROUP_AUTOPLAY_SEEKSTART:
			if (audioService != null && playlist != null) {
				boolean updateList = false;
				boolean samePlaylist = playlist.matches(audioService.getPlaylist()); 
				if (samePlaylist && playlist.isPlayableAt(pos)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(pos), 0);
					}
					updateList = true;
				}
				else if (audioCacheService != null) {
					// The stored progress is reset even when another playlist is playing, as long
					// as the cache service is connected.
					audioCacheService.setItemProgress(playlist.getUri(pos), 0);
					updateList = true;
				}
				if (updateList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case GROUP_CANCEL:
			if (playlist != null && audioCacheService != null) {
				selectedItem = playlist.getItem(pos);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				selectedItem = playlist.getItem(pos);
				if (selectedItem != null) {
					if (audioCacheService == null) {
						// Ask the service to delete the cached item.
						shareIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						shareIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
						startService(shareIntent);
					}
					else {
						audioCacheService.deleteCached(selectedItem.uri);
					}
				}
			}
			break;
		case GROUP_RINGTONE:
			// Setting a ringtone needs the WRITE_SETTINGS permission, which the
			// user grants on a system settings screen, as well as permission
			// to write to external storage.
			if (ringtoneEnabled) {
				// The enabled flags are checked again because they also decide which menu items
				// exist.
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, pos);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, pos);
				}
			}
			break;
		case GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, pos);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, pos);
				}
			}
			break;
		case GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, pos);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, pos);
				}
			}
			break;
		case GROUP_SHARE:
			if (shareEnabled) {
				// The share sheet opens only if an intent was built; failures show a toast
				// instead.
				shareIntent = null;
				if (playlist != null) {
					selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						String urlAndName = buildShareText(selectedItem);
						if (urlAndName.length() == 0) {
							urlAndName = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, urlAndName);
					}
					else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		default: return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayoutManager layoutApplier = null;
		RecyclerView recyclerViewApplier = null;

		// Get the broadcast manager object for receiving local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio100948_activity_title);

		// Inflate the music controls.
		ViewStub stubDependent = (ViewStub) findViewById(R.id.music_controls);
		if (stubDependent != null) {
			stubDependent.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			stubDependent.setInflatedId(View.NO_ID);
			View inflated = stubDependent.inflate();
			if (inflated == null) {
				stubDependent.setVisibility(View.GONE);
			}
		}

		// Set up click listeners on the transport buttons.
		if (playButton == null) {
			// Listeners are set after the stub is inflated, because views inside the inflated
			// layout can't be found before that.
			playButton = (ImageButton)findViewById(R.id.play);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutApplier = new LinearLayoutManager(this);
		// The same manager is kept in layoutManager for saving and restoring the list position.
		layoutManager = layoutApplier;
		recyclerViewApplier = recyclerView;
		recyclerViewApplier.setLayoutManager(layoutApplier);

		// If the value hasn't already been set, use the default.
		if (appNameId == -1) {
			// -1 means unset.
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo    = savedInstanceState.getBoolean  ("ShowingTrackInfo");
			lastBadHtml         = savedInstanceState.getString   ("LastBad7Html");
			// A saved pendingItem means a lookup was running. The keys read here must match
			// onSaveInstanceState.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle      = savedInstanceState.getString   ("TrackInfoTitle");
			trackInfoAlbum      = savedInstanceState.getString   ("TrackInfoAlbum");
			trackInfoArtist     = savedInstanceState.getString   ("TrackInfoArtist");
			trackInfoYear       = savedInstanceState.getString   ("TrackInfoYear");
			trackInfoShoutcast  = savedInstanceState.getString  ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString  ("TrackInfoDescription");
			trackInfoScrollY    = savedInstanceState.getInt     ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean autoPlay = false;
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlay= intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is wanted only on a fresh launch that didn't come from the notification.
		// Example: a normal launch gives true; a launch from the notification, or a recreation
		// after rotation, gives false.
		autoPlayPending = (savedInstanceState == null && !autoPlay);

		// If the playlist manager is idle, the saved playlist is loaded (expandable playlists), or
		// the playlist is built right here from resources. If the manager is busy, its broadcast
		// delivers the playlist later.
		if (!Audio100948_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio100948_track_types, R.array.Audio100948_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Load the saved playlist if it's less than a day old. While
				// track info is shown or pending, accept it at any age.
				long maxAgeMillis = 86400000l;              // 86400000ms = 1d
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);			
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This key must match the one expandPlaylist uses for the same playlist.
				expander.id = "Audio100948/playlist_18";
				expander = expander.addTracks(this,
						R.array.Audio100948_track_files, R.array.Audio100948_track_titles,
						R.array.Audio100948_track_descriptions, R.array.Audio100948_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these flags. After recreation they come from the
				// saved state read above.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio100948_track_types, R.array.Audio100948_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio100948_PlaylistManager.isExpanding(this)) {
				// We're already expanding our playlist!
				showRefreshAction();
			}
		}

		// Make the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are used until onToolbarSwatchReady supplies the toolbar's colors.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							// Both ways of closing the dialog clear the flag, so
							// onSaveInstanceState stops recording its scroll position.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dlg =  new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the lookup and removes the dialog, so the
						// next showDialog builds a new one through onCreateDialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed is replayed here.
		if (needRefreshAction) {
			repeatMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			repeatMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is stopped when the activity goes away. pendingItem is cleared with it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Clearing the service reference also ends progressUpdater on its next run.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options menu and toolbar item clicks.
	 * @param item The menu item in the overflow menu or on
	 *             the top toolbar that was selected.
	 * @return true if handled, or the value returned by
	 *         the superclass if not.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		// Set by the switch if the repeat mode is to change.
		Playlist.RepeatMode requestedRepeatMode = null;
		// Set by the switch if the shuffle mode is to change.
		Playlist.ShuffleMode requestedShuffleMode = null;

		// Which menu item was tapped?
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio100948");
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				requestedRepeatMode = Playlist.RepeatMode.OFF;
			}
			else {
				// Repeat items need a playlist. Without one the item goes to the superclass and
				// the mode stays as it is.
				processed = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				requestedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
			}
			else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				requestedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
			}
			else {
				processed = false;
			}
			break;

		case R.id.shuffle_mode_off:
			requestedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			// Shuffle items still report false. The mode is applied below, and then the superclass
			// also gets the item.
			processed = false;
			break;
		case R.id.shuffle_mode_on:
			requestedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			processed = false;
			break;

		case R.id.share:
			String shareText = "";
			// Share text prefers the service's current track, then this playlist's current item,
			// then a generic text.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;

		case R.id.stop:
			if (audioService != null) {
				// Tell the audio service to stop the player.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);				
			}
			break;

		default:
			// Give our superclass a chance.
			processed = false;
			break;
		}

		// Modes are applied after the switch, so each case only records what was asked for.
		if (requestedRepeatMode != null) {
			setRepeatMode(requestedRepeatMode, null);
		}

		if (requestedShuffleMode != null) {
			setShuffleMode(requestedShuffleMode, null);
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved here and restored by refreshPlaylistView.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Prepares to show a dialog by filling it in to match the associated content.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream status, description) is shown only when
			// its text is non-empty. Otherwise its heading, line and text are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						// An empty or null title shows the track_has_no_title text.
						title = getString(R.string.track_has_no_title);
					}
					else {
						title = trackInfoTitle;
					}
					titleView.setText(title);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position after the view
						// gets its new text -- otherwise, restoring
						// the position has no effect.
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// A live stream whose last lookup gave empty info isn't looked up again.
					// lastBadHtml is set only from an empty result and survives recreation through
					// the saved state.
					if (isNewBadHtml(item.uri)) {
						// Not the URL that failed last time. Try retrieving it.
						pendingItem = item;
						// The listener remembers the URL that gave no info (codes -3 and -1).
						StreamInfoTask2.ResultListener listener = new Audio100948StreamResultListener(this, item);
						StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						// This URL failed before; don't retry it.
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoListener listener = new Audio100948TrackMetadataListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String assetName = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Example: folder "tracks" and URL "a.mp3" open asset "tracks/a.mp3";
							// a null or empty folder opens "a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							// openFd works only for assets stored uncompressed in the package. For
							// other assets it throws, which ends in the empty-info dialog below.
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio100948ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// There is no pending item; just close the spinner.
				if (uiHandler != null) {
					// Posted rather than called directly. onPrepareDialog runs before the dialog
					// is shown, so removing it here would be followed by showDialog showing it
					// anyway.
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Checks the menu entry that matches the mode getShuffleMode reports.
				ShuffleMode mode = getShuffleMode();
				MenuItem modeItem = submenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Default to "off" in case the mode isn't matched below.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called by the system with the result of requestPermissions().
	 * @param requestCode  The request code that was passed to requestPermissions().
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results; if the first entry is
	 *                     PackageManager.PERMISSION_GRANTED then the permission was
	 *                     granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				// grantResults is empty when the request is interrupted, so its length is checked
				// before the first entry is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the ringtone.
					setRingtoneFromItem(pendingPermissionAux, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the notification sound.
					setRingtoneFromItem(pendingPermissionAux, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the alarm sound.
					setRingtoneFromItem(pendingPermissionAux, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones passed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionAux = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh. An EXPANDED status leads to a new expansion; SAVED
		// reloads the saved file if it is under one day (86400000 ms) old.
		if (playlistIsExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio100948_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000l);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			// Save the item whose metadata is being retrieved.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Keys must match those read in onCreate, including the spelling "LastBad7Html".
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the view only while the dialog is shown; otherwise none
		// is written and onCreate falls back to 0.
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStart() {
		super.onStart();

		// Initialize variables that might have changed in the prefs activity.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if we aren't already bound or binding.
		if (!playerBound && !playerBinding) {
			// playerBinding stops a second bind while the first is pending. Only onStop clears it.
			playerBinding = true;
			Intent serviceIntent = new Intent("com.seltatix.indiafmradios.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive messages that reach local receivers.
		if (audioServiceReceiver == null) {
			// Each receiver is registered once. The null check pairs with onStop, which
			// unregisters and clears each one.
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to receive messages that reach local receivers.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register to receive messages that reach local receivers.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects, this shows the stopped, no-track state. playerConnection
		// refreshes again on connect.
		updateSeekBarAndControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Save the playlist unless the playlist manager is already saving or expanding it.
		if (playlistIsExpandable && !Audio100948_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel any cache sync task that may be running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens only once the connection has completed. playerBinding is cleared with
		// it so onStart binds again.
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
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

		// Clear references to views.
		trackTitleView = null;
		// Both are found again by findViewById on next use.
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int statusColor, int actionbarColor) {
		// -1 means no status color, and the controls keep their background.
		if (statusColor != -1) {
			toolbarColor = statusColor;
			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		// An actionbarColor of -1 makes applyThemeColors fall back to the theme.
		applyThemeColors(actionbarColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 *   Local broadcast message receivers.
	 */

	/**
	 * Receives broadcast messages from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcast messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcast messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Ignore messages that aren't for the current playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; a missing or unknown name makes
				// valueOf throw.
				switch (PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons.
						updatePlayPauseButtons(true);
						hideTrackInfoLoading();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTrackInfoLoading();
						// The title is cleared on stop unless it shows the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						hideTrackInfoLoading();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
				}
				// The list is redrawn after every state change so the rows follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					// The position comes from the extra, or 0 if it's absent.
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				// Example: empty text shows "no track". Non-empty text that arrives while the
				// player is stopped and a title is showing clears the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && 
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives broadcast messages from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// In both the loaded and expanded branches, autoPlay is computed before playlist is
			// replaced, so it compares the service's playlist with the one this activity showed
			// until now. Moving it below the assignment would compare against the new playlist
			// instead.
			if ("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the loaded playlist to the service if the service
				// has no playlist or is playing this one.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Modes are read before the swap and written onto the new playlist, so the user's
				// saved shuffle and repeat settings override whatever the saved file held.
				RepeatMode originalRepeatMode = getRepeatMode();
				ShuffleMode originalShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio100948_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// Snap up the updated playlist.
					playlist = updatedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back. The expanded branch below doesn't
					// do this, because expandPlaylist already asks for the result to be saved.
					savePlaylist();

					// The service takes the new object only when it had no playlist or was playing
					// this one. Playback of any other playlist is left alone.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBarAndControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is available. Expand it.
				expandPlaylist();
			}
			else if ("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering rule as for a loaded playlist: decide before the swap.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				RepeatMode originalRepeatMode = getRepeatMode();
				ShuffleMode originalShuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio100948_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					// Snap up the updated playlist.
					playlist = updatedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Ends the refresh progress started by expandPlaylist, even when no playlist came
				// back.
				hideRefreshAction();
			}
			else if ("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.seltatix.indiafmradios.Audio100948.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatusName = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (errorStatusName != null) {
					// valueOf throws IllegalArgumentException if the status name isn't a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes the UI; other errors
					// leave the refresh indicator as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		@SuppressWarnings("unchecked")
		Audio100948 activity;

		@SuppressWarnings("unchecked")
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateList = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				// Nothing to cross-check yet.
				updateList = false;
			}
			else {
				// Cross-check the current cache status with all playlist items.
				boolean networkIsConnected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist()); 
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String itemUrl = playlistItem.uri;
						boolean sameUrl = playlistItem.isSameAs(currentItem);
						CacheItem cacheItem;
						if (activity.audioCacheService.hasItem(itemUrl)) {
							cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.downloaded) {
								// Currently flagged. Is the file still present?
								boolean isSaved = activity.isCachedFilePresent(cacheItem.fileName);
								if (!isSaved) {
									activity.audioCacheService.setItemFlag(itemUrl, false);
									updateList = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								// Flag it if the file is present, otherwise reset its state.
								boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(itemUrl, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheState.NONE);
								}
								updateList = true;
							}
							CacheState state = cacheItem.state;
							if (networkIsConnected && state == CacheState.QUEUED) {
								// Start queued downloads now that the network is available.
								if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(playlistItem.uri);
								}
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// No longer playing or streaming.
								if (!samePlaylist || !sameUrl) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheState.STOPPED);
									updateList = true;
								}
							}
						}

						if (samePlaylist && sameUrl) {
							// This item is currently in the player.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									// Online, streaming.
									activity.audioCacheService.setItemStatus(itemUrl, CacheState.STREAMING);
									updateList = true;
								}
								else {
									// Playing back locally.
									activity.audioCacheService.setItemStatus(itemUrl, CacheState.PLAYING);
									updateList = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemUrl, CacheState.PAUSED);
								updateList = true;
							}
						}
					}
				}
				else {
					// Need to do the cross-check without having a service.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}

						String itemUrl = playlistItem.uri;
						CacheItem cacheItem;
						if (activity.audioCacheService.hasItem(itemUrl)) {
							cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.downloaded) {
								// Currently flagged. Is the file still present?
								boolean isSaved = activity.isCachedFilePresent(cacheItem.fileName);
								if (!isSaved) {
									activity.audioCacheService.setItemFlag(itemUrl, false);
									updateList = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								// Flag it if the file is present, otherwise reset its state.
								boolean fileExists = activity.isCachedFilePresent(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setItemFlag(itemUrl, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheState.NONE);
								}
								updateList = true;
							}
						}
					}
				}
			}
			return updateList;
		}

		@Override
		protected final void onCancelled() {
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean)result;
			if (!isCancelled() && updateList.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The split-out track info helpers (Audio100948StreamResultListener,
	// Audio100948TrackMetadataListener, Audio100948ShowTrackInfoRunnable) reach the activity's
	// private steps through these.
	static void onTrackInfoResult(Audio100948 activity, AudioItem item, TrackInfo info) {
		// No status could be had at all: the failure toast instead of the dialog.
		if (info == null) {
			endTrackInfoLookup(activity);
			new Audio100948TrackInfoErrorRunnable(activity).run();
		}
		else {
			activity.showTrackInfo(item, info);
		}
	}

	// Ends the lookup.
	static void endTrackInfoLookup(Audio100948 activity) {
		activity.pendingTask = null;
		activity.pendingItem = null;
	}

	// The filled dialog starts at its top.
	static void resetTrackInfoScroll(Audio100948 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	static void beforeShowingTrackInfo(Audio100948 activity) {
	}
}
