/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService plus a bound AudioCacheService. The playlist is either
 * built straight from resource arrays or loaded and expanded by Audio100897_PlaylistManager, which
 * returns it through a static shared slot and announces the result with local broadcasts.
 * PlaylistManagerReceiver then swaps the local playlist and hands it to the playback service,
 * while AudioServiceReceiver turns playback broadcasts into seek bar, time and title updates. The
 * services are bound and the receivers registered in onStart, and all of them are released in
 * onStop. Row context menus lead to a track info dialog, sharing, cache actions, and setting a
 * track as a system sound after a permission flow.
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
 * The activity is its own button click, row click and row context menu listener, so every control
 * and list callback in this class lands in the methods below.
 */
public class Audio100897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	// Receiver for audio service intents
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every playback broadcast is dropped unless the bound service holds a playlist
			// matching this activity's playlist, so playback started from another screen leaves
			// this player UI alone.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or is not the name of a
				// PlaybackState constant, so the service must always send one of the constant
				// names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(strState);
				switch (playbackState) {
					// Preparing shows the service's now-playing text, resets the seek bar and time
					// to zero and starts blinking the current-time label until playback begins.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					case Stopped:
						// onStop clears the cached seekBar, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// The title is blanked only when it is not already the "no track" text, so
						// that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Each state change refreshes every row so the list can redraw which track is
				// playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes straight into the seek bar, whose maximum updatePlayerUi
					// sets from getDuration, so both values must use the same unit.
					int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the "no track" string; a real text received
				// while the service is stopped is replaced by "" unless the title already shows
				// "no track". Example: "Song A" arriving with the service Stopped and the title
				// "Song B" leaves an empty title.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				// Errors are shown in the title line in place of the track name; a broadcast
				// without a message changes nothing.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	// Receiver for result of set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	// Receiver for playlist manager intents
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service is playing the current local playlist, it gets the new one as well
				boolean is_playing = true;
				// is_playing stays true when the service exists and its playlist is either null or
				// matches the current local one. Example: service bound with no playlist gives
				// true, while a service holding another screen's playlist gives false.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					is_playing = false;
				}
				// Modes are read before the playlist is replaced, so the freshly loaded playlist
				// takes on the user's current shuffle and repeat choice instead of whatever was
				// stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the loaded playlist through this static slot rather than in
				// the broadcast; a null slot leaves the current list untouched.
				Playlist sharedPlaylist = Audio100897_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager straight away.
					savePlaylist();
					if (is_playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// After a load, a service paused on this playlist stops the time label
					// blinking, as the Paused case of the service receiver does.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			}
			else if ("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded falls back to expanding the playlist
				// from the resource arrays.
				expandPlaylist();
			}
			else if ("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as after a load, except nothing is saved here, because
				// expandPlaylist asks the manager to save after expanding, and the refresh
				// animation started by expandPlaylist is stopped.
				boolean is_playing = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					is_playing = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio100897_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (is_playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// an expansion error stops the refresh animation, other errors leave it
					// running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	// Background task for asynchronous cache synchronization
	final class CacheSyncTask extends AsyncTask {
		Audio100897 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean audio_items_changed = false;
			// Nothing is checked unless both the playlist and the bound cache service are present;
			// otherwise false is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean mobile = NetworkState.isMobileConnected();
				if (activity.audioService != null) {
					// When the service plays another playlist, current_item is AudioItem.empty(),
					// so the current-item comparisons below are made against that empty item.
					boolean same_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current_item = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also tests isCancelled so onStop's cancel(true) ends the pass
					// early.
					for (int count_i = 0; count_i < count && !isCancelled(); count_i++) {
						AudioItem item = activity.playlist.getItem(count_i);
						if (item != null) {
							String item_url = item.uri;
							boolean is_current_item = item.isSameAs(current_item);
							if (activity.audioCacheService.hasItem(item_url)) {
								CacheItem cache_item = activity.audioCacheService.getCacheItem(item_url);
								if (cache_item.downloaded) {
									boolean clear_and_requeue = false;
									// Check if it no longer has a file in the cache
									if (!wifi || activity.audioCacheService == null || cache_item.fileName == null || cache_item.fileName.length() == 0 || !new File(activity.audioCacheService.getCachedPath(cache_item.fileName)).exists()) {
										clear_and_requeue = true;
									}
									if (clear_and_requeue) {
										activity.audioCacheService.setItemFlag(item_url, false);
										audio_items_changed = true;
									}
								}
								else {
									CacheItem.CacheState state = cache_item.state;
									// A record in DOWNLOADED state without the flag is either
									// flagged again, when Wi-Fi is on and its file exists, or
									// reset to NONE; both count as a change.
									if (state == CacheItem.CacheState.DOWNLOADED) {
										// Check if cache file still exists
										if (wifi && activity.audioCacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cache_item.fileName)).exists()) {
											activity.audioCacheService.setItemFlag(item_url, true);
										}
										else {
											activity.audioCacheService.setItemStatus(item_url, CacheItem.CacheState.NONE);
										}
										audio_items_changed = true;
									}
								}
								CacheItem.CacheState state = cache_item.state;
								// Queued items are handed to the downloader only on a mobile
								// connection and only when the item is downloadable and not a live
								// stream.
								if (mobile && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current item is set to STOPPED, so at most the
									// current item keeps a playing state.
									if (!same_playlist || !is_current_item) {
										activity.audioCacheService.setItemStatus(item_url, CacheItem.CacheState.STOPPED);
										audio_items_changed = true;
									}
								}
							}
							// The current item's cache status mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and left unchanged when
							// stopped; this runs even for items the cache has no record of.
							if (same_playlist && is_current_item) {
								// Update play/pause flag
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(item_url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(item_url, CacheItem.CacheState.PLAYING);
									}
									audio_items_changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(item_url, CacheItem.CacheState.PAUSED);
									audio_items_changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service only the file checks run: no queued
					// downloads are started and no play states are changed.
					int count = activity.playlist.size();
					for (int count_i = 0; count_i < count && !isCancelled(); count_i++) {
						AudioItem item = activity.playlist.getItem(count_i);
						if (item != null) {
							String item_url = item.uri;
							if (activity.audioCacheService.hasItem(item_url)) {
								CacheItem cache_item = activity.audioCacheService.getCacheItem(item_url);
								if (cache_item.downloaded) {
									boolean clear_and_requeue = false;
									// Check if it no longer has a file in the cache
									if (!wifi || activity.audioCacheService == null || cache_item.fileName == null || cache_item.fileName.length() == 0 || !new File(activity.audioCacheService.getCachedPath(cache_item.fileName)).exists()) {
										clear_and_requeue = true;
									}
									if (clear_and_requeue) {
										activity.audioCacheService.setItemFlag(item_url, false);
										audio_items_changed = true;
									}
								}
								else {
									CacheItem.CacheState state = cache_item.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										// Check if cache file still exists
										if (wifi && activity.audioCacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cache_item.fileName)).exists()) {
											activity.audioCacheService.setItemFlag(item_url, true);
										}
										else {
											activity.audioCacheService.setItemStatus(item_url, CacheItem.CacheState.NONE);
										}
										audio_items_changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The boolean is boxed into the Object result that onPostExecute unboxes.
			return audio_items_changed;
		}
		@Override
		protected final void onPostExecute(Object result_obj) {
			boolean audio_items_changed = (Boolean)result_obj;
			// onPostExecute runs on the UI thread, so the adapter can be refreshed directly; a
			// cancelled task never touches the list.
			if (!isCancelled() && audio_items_changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Builds the share text for an item. With no title the URI alone is used; otherwise album,
	 * artist and year are added in brackets, and the URI is appended when the item is shareable.
	 * Example: title "Song", album "A", year "1999", no artist, not shareable gives "Song (A,
	 * 1999)" inside the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean album_present = (album != null && album.length() > 0);
				boolean artist_present = (artist != null && artist.length() > 0);
				boolean year_present = (year != null && year.length() > 0);
				// The bracket lists whichever of album, artist and year exist, in that order and
				// separated by commas; with none of them the title stays bare.
				if (album_present || artist_present || year_present) {
					title += " (";
					if (album_present) {
						title += album;
						if (artist_present) {
							title += ", " + artist;
						}
						if (year_present) {
							title += ", " + year;
						}
					}
					else if (artist_present) {
						title += artist;
						if (year_present) {
							title += ", " + year;
						}
					}
					else if (year_present) {
						title += year;
					}
					title += ")";
				}
				// Add URL, if shareable
				description = title;
				if (item.isShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string, even when description is
		// still empty.
		return getString(R.string.listening_to, description);
	}
	/**
	 * Stores the set type and list position in the pending fields so the permission callbacks can
	 * finish the job later. Note the field roles: pendingRequestCode holds the set type and
	 * pendingRequestType holds the position.
	 */
	private void requestStorageAndSet(int set_type, int position) {
		pendingRequestCode = set_type;
		pendingRequestType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog comes first and the system
			// request is made only after OK; Cancel, the negative button or dismissing clears the
			// pending pair to -1.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which_button) {
						switch (which_button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio100897.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else {
				// The set type doubles as the permission request code, so
				// onRequestPermissionsResult can tell ringtone, notification and alarm requests
				// apart.
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					set_type
				);
			}
		}
		else {
			// With storage permission already held the item is set at once and the pending pair
			// cleared, since no callback will follow.
			switch (set_type) {
				case REQUEST_STORAGE_SET_AS_RINGTONE:
					setPlaylistItemAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_SET_AS_NOTIFICATION:
					setPlaylistItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_SET_AS_ALARM:
					setPlaylistItemAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the caller's age
	 * limit; callers pass a day in milliseconds or 0. The answer comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long max_age_millisecs) {
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100897.PlaylistManager.action.LOAD", null, this, Audio100897_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}
	// The split-out track info helpers (Audio100897StreamResultListener, Audio100897TrackMetadataListener,
	// Audio100897ShowTrackInfoRunnable) reach the activity's private steps through these.
	static void onTrackInfoResult(Audio100897 activity, AudioItem item, TrackInfo info) {
		// No status could be had at all: the failure toast instead of the dialog.
		if (info == null) {
			// The lookup fields are cleared before the error runnable runs, so a new lookup can
			// start and a later save does not record a finished one.
			endTrackInfoLookup(activity);
			new Audio100897TrackInfoErrorRunnable(activity).run();
		} else
			activity.showTrackInfo(item, info);
	}

	// Ends the lookup.
	static void endTrackInfoLookup(Audio100897 activity) {
		// With trackInfoItem null, onSaveInstanceState stores no item, so a recreated activity
		// does not treat a lookup as still running.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	// The filled dialog starts at its top.
	static void resetTrackInfoScroll(Audio100897 activity) {
		activity.trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	static void beforeShowingTrackInfo(Audio100897 activity) {
	}

	/**
	 * Takes a finished lookup result and shows it. The dialog work is posted to the handler, which
	 * was created on the main thread with the activity, so a result delivered from a background
	 * task still touches views on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String title = "";
					String shoutcast = "";
					String newline = System.getProperty("line.separator");
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds it again and onPrepareDialog starts a fresh task.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					if (info == null || info == TrackInfo.empty()) {
						title = item.title;
					}
					else {
						// A non-empty song title is placed under the item title after a blank
						// line. Example: item "Radio One" and song "Hit" give "Radio One", an
						// empty line, then "Hit".
						title = info.getSongTitle();
						if (title.length() == 0) {
							title = item.title;
						}
						else {
							title = item.title + newline + newline + title;
						}
						// Builds five lines of stream statistics; a status of 0 is reported as
						// offline and any other value as online.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate)
						;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// onPrepareDialog fills the dialog only while showingTrackInfo is true, so the
					// flag must be set before showDialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	// Hands the new playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist sharedPlaylist) {
		if (audioService != null && sharedPlaylist != null) {
			Playlist controllerPlaylist = audioService.getPlaylist();
			if (controllerPlaylist != null) {
				Playlist.checkState();
				// If the service already holds the local playlist object, its index is kept and
				// only the playback state is copied. Otherwise the index is carried over only when
				// both are the same playlist.
				if (controllerPlaylist != sharedPlaylist) {
					if (!controllerPlaylist.matches(sharedPlaylist)) {
						return;
					}
					int index = controllerPlaylist.getCurrentIndex();
					// When the service's index no longer points at its current item, the item is
					// searched for in the new playlist, first by item and then by URI. Example:
					// the service plays an item now at index 5 of the new list, so index becomes
					// 5; if neither search finds it, index stays -1 and the new playlist's index
					// is left unchanged.
					if (index == -1 || !AudioItem.areSame(controllerPlaylist.getItem(index), audioService.getCurrentItem())) {
						// The current item has changed
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = sharedPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Try again based on url
								index = sharedPlaylist.indexOfUrl(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (sharedPlaylist.isValidIndex(index)) {
						sharedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist in both cases, so
				// the rows show the right play state right away.
				sharedPlaylist.playerState = audioService.getState();
			}
			// The service is given the new playlist and starts its index at 0 even when the new
			// playlist is the very object it already held.
			audioService.setPlaylist(sharedPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Only the tint tells the two shuffle modes apart: SHUFFLE keeps the current drawable and
	 * takes the active color, other modes reset the drawable and take the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int theme_color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					theme_color = inactiveColor;
					break;
				case SHUFFLE:
					theme_color = activeColor;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(theme_color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, updates the button,
	 * saves the choice and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist controlPlaylist = null;
		if (audioService != null) {
			controlPlaylist = audioService.getPlaylist();
		}
		if (controlPlaylist != null) {
			controlPlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when its order differs from the local one or
			// there is no local playlist. Example: when both fields hold the same object the local
			// shuffle has already reordered it, hasSameOrder is true and it is not shuffled a
			// second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !controlPlaylist.hasSameOrder(playlist) : true)) {
				controlPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes the preference synchronously, so getSavedShuffleMode sees the new
				// value as soon as this returns.
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * ONE_TRACK is the only mode with the repeat-one drawable; ONE_TRACK and ALL_TRACKS both end
	 * with the active tint and OFF with the inactive one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
		ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			int theme_color;
			switch (repeat_mode) {
				case OFF:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					theme_color = inactiveColor;
					break;
				case ONE_TRACK:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					theme_color = activeColor;
					break;
				case ALL_TRACKS:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					theme_color = activeColor;
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btn.setColorFilter(theme_color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service is updated first so the current track follows the new mode, then the local
	 * playlist, the button and the saved preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show()
		;
	}
	private void updatePlayPauseButtons(boolean show_pause_btn) {
		// The pause button shows only when asked for and the service holds this activity's
		// playlist; exactly one of the two buttons is visible afterwards.
		boolean actually_playing = (show_pause_btn && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actually_playing) {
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
			if (actually_playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	private boolean isNewHtml(String yourUrl) {
		// A null URL is never new; any other URL is new unless it equals lastBadHtml, so a null
		// lastBadHtml makes every non-null URL new.
		return yourUrl != null && !yourUrl.equals(lastBadHtml);
	}
	/**
	 * Opens the system screen where the user can allow this package to change system settings; the
	 * answer returns to onActivityResult under REQUEST_WRITE_SETTINGS, which then moves on to the
	 * storage permission step.
	 */
	private void requestWriteSettingsAndSet(int set_type, int position) {
		pendingRequestCode = set_type;
		pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which_button) {
				switch (which_button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the one on screen rather
			// than queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	private void applyThemeColors(int color) {
		// -1 means no swatch color was given, so the toolbar theme's text color becomes active; if
		// the theme cannot be resolved, activeColor keeps its earlier value.
		if (color == -1) {
			int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme_id != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme_id));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		// The inactive color falls back to the active one and is replaced by the theme's secondary
		// color when the toolbar theme resolves.
		inactiveColor = activeColor;
		int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme_id != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme_id), activeColor);
		}
		ImageView play_icon = (ImageView)findViewById(R.id.play);
		if (play_icon != null) {
			play_icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause_icon = (ImageView)findViewById(R.id.pause);
		if (pause_icon != null) {
			pause_icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track_title = (TextView)findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(activeColor);
		}
		TextView current_time = (TextView)findViewById(R.id.time_current);
		if (current_time != null) {
			current_time.setTextColor(activeColor);
		}
		ImageView prev_icon = (ImageView)findViewById(R.id.prev);
		if (prev_icon != null) {
			prev_icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next_icon = (ImageView)findViewById(R.id.next);
		if (next_icon != null) {
			next_icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle_icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle_icon != null) {
			shuffle_icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat_icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat_icon != null) {
			repeat_icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total_time = (TextView)findViewById(R.id.time_total);
		if (total_time != null) {
			total_time.setTextColor(activeColor);
		}
	}
	private void setPlaylistItemAs(int position, int ringtone_type) {
		// Checks run in this order: external storage mounted, playlist present, valid position,
		// not a live stream, and telephony for ringtones; each failure shows a long toast and
		// returns.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				// Live streams can't be used as sounds
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService does the copy and registration; it receives the item, the
				// playlist folder and the RingtoneManager type.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void playTrack(int position) {
		if (playlist != null) {
			// The local index moves even when the service is not bound, so the row selection
			// changes either way.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item is read from the adapter at the clicked position; with no item or no
			// service nothing is played.
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The track index extra tells the service which playlist entry to start.
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// If the service is not bound yet it is bound with the same play intent, and
			// serviceStarting stops onStart from binding a second time while the bind is pending.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}
	/**
	 * Lowercases the prefix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}
	private void setTrackTitle(String title) {
		// statusText keeps the title even when the view is missing, so updatePlayerUi and
		// onSaveInstanceState still see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	private void updateList() {
		if (recyclerView != null) {
			// The adapter is created once and afterwards only handed the new playlist, which keeps
			// the list's scroll and view holders.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio100897));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				// An explicit AutoPlayTrack from the launching intent wins over autoPlayOnStart,
				// and playback starts only when the service is stopped or paused on another
				// playlist. Example: AutoPlayTrack 2 with a stopped service plays track 2, and
				// autoPlayTrack is reset to -1 so it cannot fire again.
				if (autoPlayTrack >= 0) {
					boolean same_playlist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayOnStart) {
					boolean same_playlist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
						playTrack(0);
					}
				}
				else {
					// With neither auto-play request pending the method returns before
					// autoPlayOnStart is cleared; without a bound service nothing here happens and
					// onServiceConnected repeats the check after binding.
					return;
				}
				autoPlayOnStart = false;
			}
		}
	}
	private SharedPreferences getAppPreferences() {
		// One preference file shared by name, separate from the activity-only preferences used for
		// the list state.
		return getSharedPreferences(PREFERENCES_CLASS, Context.MODE_PRIVATE);
	}
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins; because getSavedRepeatMode falls back to OFF whenever
		// preferences exist, the playlist and service fallbacks apply only when getAppPreferences
		// returns null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	private Playlist.ShuffleMode getShuffleMode() {
		// Same precedence as getRepeatMode: the saved shuffle preference, which defaults to
		// SEQUENTIAL, comes before the playlist and the service.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String string_repeat_mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored string is not a RepeatMode constant name, so only
			// mode.name() values should ever be written under PREF_REPEAT_MODE.
			repeatMode = Playlist.RepeatMode.valueOf(string_repeat_mode);
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String string_shuffle_mode = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// Likewise throws for a stored string that is not a ShuffleMode constant name.
			shuffleMode = Playlist.ShuffleMode.valueOf(string_shuffle_mode);
		}
		return shuffleMode;
	}
	private void restoreListPosition() {
		// Reads the activity-only preferences, not the shared app preferences, and scrolls to the
		// first fully visible row saved by saveListState, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_CURRENT_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	private void saveListState() {
		if (layoutManager != null) {
			// Saves the first fully visible row, plus the playlist's player state and current
			// track index when a playlist exists.
			int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and 0 is stored then.
			if (listViewIndex == RecyclerView.NO_POSITION) {
				listViewIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_CURRENT_LIST_INDEX, listViewIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the bound service holds a playlist matching this one, whether it is
		// playing, paused or stopped.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	// Check if the app was granted the write settings permission
	private boolean canWriteSettings() {
		// Before Android 6.0 no separate permission is needed to write system settings, so the
		// check always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE
		// disables ringtone setting.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private String getRingtoneTypeLabel(int type) {
		int labelId;
		// Maps the three RingtoneManager types to labels and throws IllegalArgumentException for
		// any other type.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Expanding the refresh item's action view shows the progress indicator; with no menu yet,
	 * progressOnReady makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressOnReady = false;
		}
		else {
			// The menu isn't ready yet, start when it is
			progressOnReady = true;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// progressOnReady is cleared even without a menu, so a pending start is dropped.
		progressOnReady = false;
	}
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only when the bound service holds this playlist; otherwise
			// every control shows the stopped, no-track state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					this.seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status text exists, or the title shows "no track", so a title set
					// by a broadcast is kept.
					if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 from the service is shown as 0:00.
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						this.setTotalTimeText(TimeFormatter.format(position));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The first progress tick is scheduled one second ahead; progressUpdater
						// then reposts itself each second while the service keeps playing.
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The playlist is handed to the manager through its static shared slot, which must be set
	 * before startService so the service finds it when the SAVE action runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100897.PlaylistManager.action.SAVE", null, this, Audio100897_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio100897_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	private void startBlinking() {
		// Blinking needs currentTimeView, which is cached only after setCurrentTimeText has run
		// once, so an early call does nothing.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio100897_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady finds it as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			// The stub must be inflated before the control buttons below are looked up, since they
			// live in the inflated layout.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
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
		// The RecyclerView is required by this layout; later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the app name id hasn't been looked up yet.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean gettingTrackInfo;
		// Restores the track info dialog fields, the title and the menu flags; a restored lookup
		// item means a lookup was running, which affects the age limit passed to loadPlaylist
		// below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_AUDIO100897_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Auto-play applies only to a fresh launch that did not come from the notification, so
		// rotation or returning from the notification does not restart playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from its saved file, with a
		// day as the age limit or 0 while a track info dialog is showing or being fetched; a fixed
		// playlist is built at once from the resource arrays and shown.
		if (!Audio100897_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio100897_track_types, R.array.Audio100897_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = PLAYLIST_NAME;
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio100897_track_files, R.array.Audio100897_track_titles, R.array.Audio100897_track_descriptions, R.array.Audio100897_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				updateList();
			}
		}
		else {
			// When the manager is already busy, its result will arrive by broadcast once onStart
			// registers the receiver; on a fresh start the flags are worked out again and the
			// refresh animation is shown during an expansion.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio100897_track_types, R.array.Audio100897_track_files);
			}
			if (Audio100897_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 applies the toolbar theme colors until onToolbarSwatchReady supplies real swatch
		// colors.
		applyThemeColors(-1);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A running lookup's item is saved so onCreate can see that a lookup was in progress.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD_AUDIO100897_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The dialog's scroll offset is captured only while it is shown and its view exists;
		// otherwise no offset is stored and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressOnReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon; when sharing is hidden the
		// item is removed entirely.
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
		// The refresh item is kept only for playlists that can be refreshed, and a refresh start
		// deferred by startRefreshAnimation begins now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressOnReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleModeItemMenu = shuffleItem.getSubMenu();
			if (shuffleModeItemMenu != null) {
				// Checks the shuffle submenu entry matching the current mode; any mode other than
				// SEQUENTIAL checks the "on" entry.
				MenuItem checkedItem = shuffleModeItemMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeItemMenu = repeatItem.getSubMenu();
			if (repeatModeItemMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				// Checks the repeat submenu entry for the current mode, with OFF as the default.
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatModeItemMenu.findItem(menuItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onToolbarSwatchReady(int dark_color, int light_color) {
		// -1 means no dark swatch was found, so the controls keep their background; the light
		// color, or -1, then drives applyThemeColors.
		if (dark_color != -1) {
			toolbarColor = dark_color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(light_color);
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the local playlist to the service and starts from its
					// current index, or 0 without a playlist, so pressing play switches the
					// service to this screen's tracks.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio100897");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist the service moves to the previous track;
				// otherwise only the local index moves and the rows are redrawn, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
			else if (id == R.id.next) {
				// Same split for next: the service advances, or the local playlist advances with
				// the MANUAL reason.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
				// new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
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
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service with the START action; serviceStarting stops a second bind
		// while the first is pending, and audioConnection fills audioService once connected.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound separately, and cacheConnection loads its cache files on
		// connect.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls them, so repeated start and stop cycles never register twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// This means try to expand
			intentFilter.addAction("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.seltatix.indiafmradios.Audio100897.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// With no service connected yet this shows the stopped state; onServiceConnected calls
		// updatePlayerUi again.
		updatePlayerUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on the way out unless the manager is still saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio100897_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running cache sync is cancelled with interruption and dropped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The bind flags are cleared together with the unbind, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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
		// Cached views are cleared so they are looked up again after the activity restarts.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saving the list position here means it survives even when the activity is then
		// destroyed.
		saveListState();
		retainingConfig = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus saved_playlist_status = Audio100897_PlaylistManager.readStatus(this);
			// On return to the screen, a playlist that had been expanded is expanded again, a
			// saved one is reloaded with a one-day limit, and any other status leaves the list as
			// it is.
			if (saved_playlist_status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (saved_playlist_status == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 seconds times 1000 gives 86,400,000 ms, one day, the same limit
				// onCreate passes.
				long max_age_millisecs = 24 * 60 * 60;
				max_age_millisecs *= 1000;
				loadPlaylist(max_age_millisecs);
			}
		}
	}
	@Override
	public void onDestroy() {
		// A running track info lookup is cancelled so its result cannot reach a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which_button) {
							// OK and cancel both clear showingTrackInfo, so a saved state no
							// longer asks for the dialog to be refilled.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create()
				;
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				result = new ProgressDialog(this);
				ProgressDialog pdialog = (ProgressDialog)result;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup, clears its fields and
						// removes the dialog so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section of artist, album, year, stream statistics and description, with its
			// heading and rule, is shown only when its text is non-empty; a missing title shows
			// the "no title" string.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					TextView text;
					View heading;
					View horizontalLine;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					horizontalLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					horizontalLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					horizontalLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					horizontalLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
						}
						else {
							// The scroll offset is restored only when the description section is
							// shown; both description paths without text return before reaching
							// the scroll view.
							return;
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (horizontalLine != null) {
							horizontalLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
						return;
					}
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it runs after the dialog has laid out its
						// content.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Preparing the progress dialog is what starts the lookup; the item was set by the
			// TRACK_INFO context action or restored in onCreate.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URL equals lastBadHtml skips the network lookup and
					// shows empty info at once; any other stream URL is queried with
					// StreamInfoTask2.
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2.ResultListener resultListener = new Audio100897StreamResultListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(resultListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
					return;
				}
				trackInfoItem = item;
				TrackInfoListener resultListener = new Audio100897TrackMetadataListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(resultListener);
					trackInfoTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets inside a folder are opened by their folder path. Example: folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder)) {
							url = folder + "/" + url;
						}
						task.execute(getAssets().openFd(url));
					}
					catch (IOException ex) {
						ex.printStackTrace();
						// When the asset cannot be opened the lookup is abandoned and the dialog
						// is shown with the item's own data through the posted runnable.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio100897ShowTrackInfoRunnable(this, item));
						}
					}
				}
				else {
					StreamInfoTask task = new StreamInfoTask(resultListener);
					trackInfoTask = task;
					task.execute(item.uri);
				}
			}
			else {
				// With no item there is nothing to look up; removal is posted so it runs after
				// showDialog has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				// The stop item only sends the stop action; the player UI updates when the service
				// broadcasts the new state.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
		else if (id == R.id.share) {
			String shareMessage = "";
			// The share text prefers the service's now-playing text, with the current item's URI
			// appended when shareable; otherwise it describes the local current item; an empty
			// result falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isShareable()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = describeItem(playlist.getCurrentItem());
			}
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
			result = true;
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		}
		else if (id == R.id.refresh) {
			// Refresh saves the list position first, so restoreListPosition can return to it once
			// the re-expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio100897");
			result = true;
		}
		return result || super.onOptionsItemSelected(item);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	private void expandPlaylist() {
		// Seeds the manager's shared slot with an empty playlist carrying the current modes, then
		// asks the manager to fill it from the resource arrays and save it; the result arrives as
		// a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100897_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = Audio100897.PLAYLIST_NAME;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio100897_PlaylistManager.setSharedPlaylist(playlistExpander.build());
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100897_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100897_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100897_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100897_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio100897_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The list position is used as every menu item's id and the group id picks the action, so
		// onContextItemSelected can recover both; an invalid position builds no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ContextMenuGroup.TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone setting is offered only on devices with telephony, matching the check in
		// setPlaylistItemAs.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(ContextMenuGroup.RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(ContextMenuGroup.NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(ContextMenuGroup.ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(ContextMenuGroup.SHARED_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set by onCreateItemContextMenu; -1 marks an item
		// from another menu and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case ContextMenuGroup.ALARM_SOUND:
				if (alarmEnabled) {
					// System sound actions first need permission to write system settings, then
					// storage permission; each step resumes the flow through its result callback.
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_STORAGE_SET_AS_ALARM, position);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_STORAGE_SET_AS_ALARM, position);
					}
				}
				break;
			case ContextMenuGroup.DOWNLOAD_TO_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one and share extras.
						int playbackRequestCode = IdGenerator.next();
						Playlist cachePlaylist = playlist;
						String itemTitle = selectedItem.title;
						// Intent that starts playback once the download is done
						Intent newIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
						newIntent.putExtra(EXTRA_TRACK_INDEX, position);
						newIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (cachePlaylist != null) {
							newIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						newIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100897_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							newIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", itemTitle);
						}
						// The nested load intent lets the play intent reload this screen's
						// playlist from its file before playback after the download.
						Intent loadPlaylistIntent = Audio100897_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						newIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, playbackRequestCode, newIntent, 0);
						if (playIntent != null) {
							// A bound cache service is called directly; otherwise the download is
							// requested by starting the cache service with the same URI and play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, playIntent);
							}
							else {
								Intent i = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
								i.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
								i.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", playIntent);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio100897");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ContextMenuGroup.DOWNLOAD_TO_CACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Without a bound cache service the download is requested through a start
						// intent with auto-play off.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.requestDownload(selectedItem.uri);
						}
					}
				}
				break;
			case ContextMenuGroup.REMOVE_FROM_CACHE:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case ContextMenuGroup.NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_STORAGE_SET_AS_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_STORAGE_SET_AS_NOTIFICATION, position);
					}
				}
				break;
			case ContextMenuGroup.RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(REQUEST_STORAGE_SET_AS_RINGTONE, position);
					}
					else {
						requestWriteSettingsAndSet(REQUEST_STORAGE_SET_AS_RINGTONE, position);
					}
				}
				break;
			case ContextMenuGroup.RESET_PROGRESS:
				boolean notify = false;
				if (audioService != null && playlist != null) {
					// When the service holds this playlist and the row is playable, the service
					// seeks to 0 and the cached progress is cleared; otherwise only the cached
					// progress is reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						notify = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case ContextMenuGroup.PAUSE:
				// Pause and stop act only when the service holds this playlist and the row is
				// playable, otherwise the action is ignored.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case ContextMenuGroup.STOP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case ContextMenuGroup.PLAY:
			case ContextMenuGroup.PLAY_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100897");
				break;
			case ContextMenuGroup.DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Deleting from the cache goes through a start intent with the DELETE
						// action when the cache service is not bound.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCached(selectedItem.uri);
						}
					}
				}
				break;
			case ContextMenuGroup.SHARED_ITEM:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String shareMessage = describeItem(selectedItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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
			case ContextMenuGroup.TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Setting trackInfoItem before showDialog is required, since
						// onPrepareDialog reads it to start the lookup.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions, which RecyclerView uses for rows no longer in the adapter, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100897");
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Coming back from the settings screen, the flow moves on to the storage step only
				// if permission was granted and a pending request is still stored; otherwise the
				// pending pair is cleared.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						requestStorageAndSet(pendingRequestCode, pendingRequestType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_SET_AS_RINGTONE:
				// An empty grantResults array, which Android reports for an interrupted request,
				// counts as denied; pendingRequestType supplies the row position.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPlaylistItemAs(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_STORAGE_SET_AS_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPlaylistItemAs(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_STORAGE_SET_AS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPlaylistItemAs(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after every permission result, granted or not, and for
		// request codes this class does not handle.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/* Variables */
	private static boolean initialized = true;
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	private Playlist playlist;
	/**
	 * Shared preferences file name for the shuffle and repeat choices, kept separate from the
	 * activity-only preferences used for the list position.
	 */
	private static final String PREFERENCES_CLASS = "com.seltatix.indiafmradios.AudioActivity";
	private int toolbarColor;
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it once.
	 */
	int appNameId = -1;
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_AUDIO100897_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String EXTRA_TRACK_INDEX = "com.seltatix.indiafmradios.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.seltatix.indiafmradios.extra.PLAYER_TYPE";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the menu has no refresh item, which makes startRefreshAnimation defer its work
	 * instead.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the playlist is loaded or expanded through the playlist manager rather than built
	 * straight from resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not coming from the notification, and cleared once auto-play has
	 * been tried.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	// Start the refresh animation once the menu is ready
	private boolean progressOnReady;
	/**
	 * Controls whether the refresh menu item is kept; saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be shown and filled; saved so a recreated activity
	 * refills it.
	 */
	boolean showingTrackInfo;
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private Playlist.PlaylistLoader playlistLoader;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so it can be cancelled from the progress dialog or onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a value written by another thread is seen by the UI thread when
	 * isNewHtml compares it.
	 */
	volatile String lastBadHtml;
	private AudioService audioService;
	private static final String PREF_CURRENT_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PLAYLIST_FILENAME = "Audio100897_playlist.json";
	private static final String PLAYLIST_NAME = "Audio100897/playlist_8";
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Hold the set type and row position while a permission request is in progress; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * These values are both permission request codes and set types, so they must stay distinct
	 * from REQUEST_WRITE_SETTINGS and from request codes the superclass handles.
	 */
	private static final int REQUEST_STORAGE_SET_AS_RINGTONE = 1;
	private static final int REQUEST_STORAGE_SET_AS_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_SET_AS_ALARM = 3;
	private SeekBar seekBar;
	// Context menu groups
	private static interface ContextMenuGroup {
		public static final int RINGTONE = 1;
		public static final int NOTIFICATION_SOUND = 2;
		public static final int ALARM_SOUND = 3;
		public static final int SHARED_ITEM = 4;
		public static final int TRACK_INFO = 6;
		public static final int DOWNLOAD_TO_CACHE_AND_PLAY = 11;
		public static final int DOWNLOAD_TO_CACHE = 12;
		public static final int REMOVE_FROM_CACHE = 13;
		public static final int PLAY = 14;
		public static final int PLAY_RESUME = 15;
		public static final int PAUSE = 16;
		public static final int STOP = 17;
		public static final int RESET_PROGRESS = 18;
		public static final int DELETE_FROM_CACHE = 19;
	}
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private final Handler handler = new Handler();
	private Toast toast = null;
	/**
	 * Each run toggles the current-time label between visible and invisible while the blinker is
	 * started.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private boolean shareMenuVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private AudioCacheService audioCacheService;
	private boolean shareEnabled = true;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the service is taken from the binder and loads its default cache file,
			// then merges this screen's own cache file into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio100897_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A lost connection clears the bound flag, so the next onStart binds again.
			playlistLoader = null;
		}
	};
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Track index requested by the launching intent, -1 when none; cleared after the first
	 * auto-play attempt.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private boolean serviceBound;
	private boolean serviceStarting;
	/**
	 * Polls the service once a second while it plays; a position of -1 is handed to setProgress,
	 * which ProgressBar clamps to 0, and the time shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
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
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			// The bound flag is set before updatePlayerUi so later calls to playTrack refresh the
			// UI directly instead of binding again.
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
			}
			if (playlist != null && audioService != null) {
				// Sync the local playlist with the service's one
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty matching playlist wins: the activity adopts that
				// object so both share index and state; a service with no or an empty playlist is
				// given the local one; a non-matching one is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
				}
				// As in updateList, auto-play starts only when the service is stopped, or paused
				// on another playlist. Both flags are cleared so the request can't repeat on the
				// next bind.
				boolean same_playlist = playlist.matches(audioService.getPlaylist());
				boolean may_play = audioService.isStopped() || (audioService.isPaused() && !same_playlist);
				if (autoPlayTrack >= 0) {
					if (may_play) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (may_play) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// The indicators are redrawn because the service may now supply the modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
}
