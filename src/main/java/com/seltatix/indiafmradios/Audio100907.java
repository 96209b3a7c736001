/*
 * Drives a playlist screen: it builds or loads a playlist, lists it in a RecyclerView and controls
 * playback through a bound AudioService and a bound AudioCacheService. Expandable playlists are
 * loaded from a saved JSON file by Audio100907_PlaylistManager, expanded from resource arrays when
 * that load fails, and saved on stop; other playlists are built at once from the same arrays.
 * onStart binds both services and registers the local broadcast receivers that onStop releases,
 * and player UI updates apply only while the service plays a playlist matching this one.
 * Sound-setting actions chain write-settings and storage permission prompts through
 * pendingRequestCode and pendingTrackIndex.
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

public class Audio100907 extends AndromoActivity 
						implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
						PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name sent to the playlist manager with every load, save and expand request, so all three
	 * work on the same stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio100907_playlist.json";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending sound request. It is kept apart from the REQ_SET_* codes, which serve as
	 * runtime permission request codes.
	 */
	private static final int REQ_CODE_WRITE_PERMISSION = 50;

	/**
	 * These codes double as pending request ids and as permission request codes;
	 * requestStoragePermissionThenSet and onRequestPermissionsResult each map them back to a
	 * RingtoneManager type.
	 */
	private static final int REQ_SET_RINGTONE = 1;
	private static final int REQ_SET_NOTIFICATION = 2;
	private static final int REQ_SET_ALARM = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog on each
	 * showDialog call.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	private static final String EXTRA_TRACK_INDEX = "com.seltatix.indiafmradios.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.seltatix.indiafmradios.extra.PLAYER_TYPE";

	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreate after the
	 * activity is recreated.
	 */
	private static final String KEY_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Keys in the shared preferences from getPrefs; the values are enum constant names read back
	 * with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own getPreferences store written by saveListPosition;
	 * restoreListPosition reads only listIndex.
	 */
	private static final String listIndex = "listIndex";
	private static final String playerState = "playerState";
	private static final String currentTrack = "currentTrack";

	/**
	 * Group ids for context menu items; onContextItemSelected switches on the group, while each
	 * item id carries the playlist index of the row.
	 */
	private static final int CTX_GROUP_RINGTONE = 1;
	private static final int CTX_GROUP_NOTIFICATION = 2;
	private static final int CTX_GROUP_ALARM = 3;
	private static final int CTX_GROUP_SEND = 4;
	private static final int CTX_GROUP_TRACK_INFO = 6;
	private static final int CTX_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_GROUP_CACHE_TRACK = 12;
	private static final int CTX_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CTX_GROUP_PLAY_TRACK_NOW = 14;
	private static final int CTX_GROUP_RESUME_TRACK = 15;
	private static final int CTX_GROUP_PAUSE_TRACK = 16;
	private static final int CTX_GROUP_STOP_TRACK = 17;
	private static final int CTX_GROUP_RESET_TRACK = 18;
	private static final int CTX_GROUP_DELETE_FROM_CACHE = 19;

	private static boolean mTabletUiEnabledOverride = true;
	/**
	 * One instance shared by all objects of this class; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper mParentChecker = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String mStatusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most player actions are
	 * skipped while it is null.
	 */
	private AudioService mAudioService;
	private AudioServiceReceiver mReceiver;
	private boolean mCacheBound;
	private AudioCacheService mCacheService;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Running cache sync task, if any; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask mCacheSession;
	private View mTrackInfoView;

	/**
	 * Values shown by the track info dialog: fillTrackInfo sets them, onPrepareDialog copies them
	 * into mTrackInfoView, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	// Set when waiting for track info.
	AudioItem mGettingInfoFor;
	// Handles waiting in the background for track info.
	TrackInfoTask mInfoTask;
	/**
	 * hasNewTrackInfo compares URLs against this, and a live stream whose URL equals it is shown
	 * from the item alone without a new lookup. It is volatile, so a write from another thread is
	 * visible here.
	 */
	volatile String mBadHtml;
	/**
	 * True when the resource arrays describe an expandable playlist; it decides whether the
	 * manager loads, expands and saves the playlist, and whether onRestart refreshes it.
	 */
	private boolean mPlaylistIsExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification; the first time
	 * both the service and the playlist are ready, track 0 plays if the service is idle, and the
	 * flag clears either way.
	 */
	private boolean mAutoPlayPending;
	private boolean mRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item that shows the spinner; it stays null until onCreateOptionsMenu runs, so
	 * startRefreshSpinner records mStartProgressWhenReady instead and the menu callback starts the
	 * spinner later.
	 */
	private MenuItem mSpinnerMenuItem;
	private boolean mStartProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists and saved
	 * across recreation.
	 */
	private boolean mNeedRefreshAction;
	boolean mShowingTrackInfo;
	private Playlist mPlaylist;
	private LoadTask mCacheObserver;
	private SeekBar mSeekbar;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	int appNameId = -1;
	/**
	 * -1 means no sound request is waiting; every path that completes or abandons a request sets
	 * both fields back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * currentColor tints the play controls and time texts and themeColor the shuffle and repeat
	 * indicators; applyThemeColors sets both from the toolbar theme or the toolbar color.
	 */
	private int currentColor = -536870913;
	private int themeColor = -536870913;
	/**
	 * serviceBinding stops onStart from binding a second time while a bind is in flight; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean mRingtoneEnabled = false;
	private boolean mNotificationEnabled = false;
	private boolean mAlarmEnabled = false;
	private boolean mShareEnabled = true;
	private boolean mShareVisible = true;
	private boolean mBlinkVisible = false;
	private final Handler handler = new Handler();
	private int mRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1; consumed once by whichever
	 * of onServiceConnected or refreshPlaylistView first sees both the service and the playlist.
	 */
	private int mAutoPlayTrack = -1;

	/**
	 * Runs when the AudioService binding completes: it takes the service from the binder, syncs
	 * the service's playlist with this screen's, refreshes the UI and then consumes any pending
	 * auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			mAudioService = (AudioService)
				((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// A paused track of this playlist resumes the blinking time display on return to the
			// screen.
			if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			if (mPlaylist != null && mAudioService != null)
			{
				Playlist toUse = mAudioService.getPlaylist();
				// canAutoPlay is true when the service is stopped, or paused on a different
				// playlist, so playback of this playlist is never interrupted. It is computed
				// before any setPlaylist call below changes what the service holds.
				boolean canAutoPlay = mAudioService.isStopped() ||
					(mAudioService.isPaused() && !mPlaylist.matches(toUse));
				// A non-empty matching playlist in the service is adopted so screen and service
				// share one instance and one current index; a non-matching one is left alone. When
				// the service holds none or an empty one, this playlist is handed over without
				// starting play.
				if (toUse != null && toUse.size() != 0)
				{
					if (mPlaylist.matches(toUse))
					{
						// The names match, so save a reference and use it as the current playlist.
						mPlaylist = toUse;
						mAudioService.startIndex = 0;
						mAudioService.setPlayOnStart(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(toUse);
						}
					}
				}
				else
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					mAudioService.setPlayOnStart(false);
				}
				// An explicit track wins over the general pending flag; both are cleared whether
				// or not play started, so a later reconnect does not start playback again.
				if (mAutoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(mAutoPlayTrack);
					}
					mAutoPlayTrack = -1;
					mAutoPlayPending = false;
				}
				else if (mAutoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					mAutoPlayPending = false;
				}
			}
			// Icons reflect the persisted modes, which the service playlist now carries as well.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Stores the cache service, points it at its current data file and then merges this
			// screen's own cache file into it.
			mCacheService = (AudioCacheService)
				((ServiceBinder) service).serviceRef.get();
			mCacheBound = true;
			mCacheService.setCurrentFilename("audio_cache.dat");
			mCacheService.loadAndMerge("Audio100907_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			mCacheBound = false;
			mCacheObserver = null;
		}
	};

	// Toggles the current time view while playback is paused.
	private Blinker mBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (mCurrentTimeView != null)
			{
				// Each tick flips the visibility, and mBlinkVisible holds the state the next tick
				// applies.
				mCurrentTimeView.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seekbar and the elapsed time once, then reposts itself after 1000 ms while the
	 * service plays; it stops by itself when playback stops or when the service or seekbar is
	 * gone.
	 */
	private Runnable mProgressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (mAudioService != null)
			{
				if (mSeekbar != null)
				{
					int position = mAudioService.getPosition();
					// A position of -1 shows 0:00 as the time text; the seekbar still gets the raw
					// value.
					if (position != -1)
					{
						mSeekbar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						mSeekbar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (mAudioService.isPlaying())
					{
						mSeekbar.postDelayed(mProgressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line from the item's tags and wraps it in the listening_to string. With
	 * title T, artist A and year Y it gives "T (A, Y)"; with only album B it gives "T (B)"; with
	 * no tags just "T". A remote item gets a space and its URI appended. Without a title the URI
	 * alone is used, and with neither the inner text is empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Artist comes first, then album, then year, each joined by a comma and a space
				// inside one pair of parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the sound-setting chain. With storage write permission already granted it
	 * calls setAsSound at once and clears the pending request; otherwise it stores the request and
	 * asks for the permission, first showing a rationale dialog when the platform suggests one.
	 * The grant arrives in onRequestPermissionsResult, which receives requestId as its request
	 * code.
	 */
	private void requestStoragePermissionThenSet(int requestId, int contextIndex)
	{
		pendingRequestCode = requestId;
		pendingTrackIndex = contextIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// OK on the rationale dialog asks for the permission; cancel, back or any other button
			// drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio100907.this,
										new String []{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									return;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			return;
		}
		switch (requestId)
		{
			case REQ_SET_RINGTONE:
				setAsSound(contextIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_SET_NOTIFICATION:
				setAsSound(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_SET_ALARM:
				setAsSound(contextIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with maxAge as the age
	 * limit in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast when it arrives.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent i = new Intent("com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.LOAD", null,
			this, Audio100907_PlaylistManager.class);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * TrackInfo.empty() is a sentinel compared by identity and is treated like null. For a stream
	 * title, the result is the item title, a blank line, then the stream title. Artist, album and
	 * year are always set empty here, so onPrepareDialog hides those rows. A non-zero status reads
	 * as online.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String shoutcast;
		if (info != null && info != TrackInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			mTrackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + separator + separator + info.getSongTitle() :
					item.title;
			// Five lines joined by the platform line separator: online or offline status, current
			// and unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ?
					R.string.metadata_status_online :
						R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			mTrackInfoTitle = item.title;
			shoutcast = "";
		}
		mTrackInfoShoutcast = shoutcast;
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Ends a lookup and shows its result. The lookup fields are cleared first, so
	 * onSaveInstanceState no longer saves the item as pending; the dialog swap is posted to the
	 * handler and runs on the thread that created it.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		mInfoTask = null;
		mGettingInfoFor = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog drops the managed progress dialog, so the activity will not
					// show it again after a configuration change.
					removeDialog(DIALOG_GETTING_INFO);
					fillTrackInfo(item, info);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it themeColor; SHUFFLE only re-tints the current
	 * drawable with currentColor, so the active mode stands out by color alone.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int iconColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = themeColor;
					break;
				case SHUFFLE:
					iconColor = currentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, persists it and
	 * toasts a non-empty message. The service copy is reshuffled only when its order differs from
	 * the freshly shuffled local one, or when there is no local playlist, so a single instance
	 * shared by both is shuffled just once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				mPlaylist.shuffle();
			}
		}
		Playlist toUse = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (toUse != null)
		{
			toUse.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist != null ? !toUse.hasSameOrder(mPlaylist) : true))
			{
				toUse.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon in themeColor, ONE_TRACK switches to the repeat-one icon, and both
	 * active modes end tinted currentColor. The colorPrimary filter set for ALL_TRACKS is replaced
	 * by the final setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int iconColor;
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = themeColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = currentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = currentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, then to the icon and the preferences;
	 * unlike shuffle, no reordering is involved.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (mAudioService != null)
		{
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null)
		{
			mPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * reaches cancelListener instead.
	 */
	private void showConfirmDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only while playing and while the service plays this playlist; play shows in
	 * every other case. The buttons are looked up once and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			if (showPause)
			{
				mPlayButton.setVisibility(View.GONE);
			}
			else
			{
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			if (showPause)
			{
				mPauseButton.setVisibility(View.VISIBLE);
				return;
			}
			mPauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound and the cached file name maps to an existing file;
	 * a missing service or an empty name gives false without touching the disk.
	 */
	private boolean isCachedFileExists(String cacheFile)
	{
		return mCacheService != null && cacheFile != null && cacheFile.length() > 0 &&
			new File(mCacheService.getCachedPath(cacheFile)).exists();
	}

	/**
	 * False for a null URL or one equal to mBadHtml; onPrepareDialog starts a live stream lookup
	 * only when this is true.
	 */
	private boolean hasNewTrackInfo(String url)
	{
		return url != null && !url.equals(mBadHtml);
	}

	/**
	 * First step of the sound-setting chain when the app cannot write system settings: OK opens
	 * the platform's manage-write-settings screen for this package, and onActivityResult continues
	 * with the storage step once it returns.
	 */
	private void requestSettingsWritePermission(int requestId, int contextIndex)
	{
		pendingRequestCode = requestId;
		pendingTrackIndex = contextIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
							startActivityForResult(intent, REQ_CODE_WRITE_PERMISSION);
							return;
						}
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track the service is on. If
	 * the service holds a different instance that does not match, nothing changes. For a matching
	 * one, the old current index is kept when it still names the service's current item; otherwise
	 * the item is found in the loaded list by identity, then by URL. Example: old index 3 names
	 * another item, and the played item sits at 5 in the loaded list, so loaded gets index 5.
	 */
	private void mergeLoadedPlaylist(Playlist loaded)
	{
		if (mAudioService != null && loaded != null)
		{
			Playlist toUse = mAudioService.getPlaylist();
			if (toUse != null)
			{
				Playlist.checkState();
				// Is this what the audio service is playing?
				if (toUse != loaded)
				{
					// No, is this the same playlist?
					if (!toUse.matches(loaded))
					{
						return;
					}
					int updatedIndex = toUse.getCurrentIndex();
					if (updatedIndex == -1 || !AudioItem.areSame(toUse.getItem(updatedIndex), mAudioService.getCurrentItem()))
					{
						AudioItem current = mAudioService.getCurrentItem();
						if (current != null)
						{
							updatedIndex = loaded.indexOf(current);
							if (updatedIndex == -1)
							{
								updatedIndex = loaded.indexOfUrl(current.uri);
							}
						}
						else
						{
							updatedIndex = -1;
						}
					}
					if (loaded.isValidIndex(updatedIndex))
					{
						loaded.setCurrentIndex(updatedIndex);
					}
				}
				// The loaded list takes the service's playback state before it replaces the
				// service's playlist.
				loaded.playerState = mAudioService.getState();
			}
			// Also reached when the service has no playlist yet, so the loaded list becomes its
			// playlist.
			mAudioService.setPlaylist(loaded);
			mAudioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts.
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
	 * -1 means no color was given: the toolbar theme's text color is used when that theme
	 * attribute resolves, else currentColor keeps its value. themeColor is then derived as the
	 * toolbar theme's secondary color for currentColor, or equals currentColor without such a
	 * theme. Play controls and time texts get currentColor; the shuffle and repeat indicators get
	 * themeColor.
	 */
	private void applyThemeColors(int defaultColor)
	{
		if (defaultColor == -1)
		{
			// No default color set, use our Android theme color.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultColor =
					ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				currentColor = defaultColor;
			}
		}
		else
		{
			currentColor = defaultColor;
		}

		themeColor = currentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			themeColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme
				(this, toolbarTheme), currentColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(currentColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(currentColor);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(currentColor);
		}
	}

	/**
	 * Last step of the sound-setting chain: checks storage, playlist, index and item, refuses live
	 * streams and refuses ringtones on devices without a phone radio, then hands the item and the
	 * playlist folder to SetRingtoneService. Each failure shows a long toast and returns.
	 */
	private void setAsSound(int which, int type)
	{
		if (isExternalStorageMounted())
		{
			if (mPlaylist != null)
			{
				AudioItem item = null;
				if (mPlaylist.isValidIndex(which))
				{
					item = mPlaylist.getItem(which);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony is true when the phone type is not NONE, and also when no
					// TelephonyManager is available.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time)
	{
		if (mTotalTimeView == null)
		{
			mTotalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null)
		{
			mTotalTimeView.setText(time);
		}
	}

	/**
	 * Moves the local playlist to index; when the adapter has an item there and the service is
	 * known, hands the playlist to the service and sends the play action with the index. If
	 * onStart's bind has not completed, it binds here and onServiceConnected refreshes the UI;
	 * otherwise the UI refreshes at once.
	 */
	private void playTrack(int index)
	{
		if (mPlaylist != null)
		{
			mPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter =
			((PlaylistAdapter)recyclerView.getAdapter());
		if ((adapter != null ? adapter.getItem(index) : null) != null && mAudioService != null)
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startIndex = 0;
			mAudioService.setPlayOnStart(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null,
					this, mAudioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Dropping the cached title view makes updatePlayerUi look it up again and load the
			// new now-playing text.
			mTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTime(String time)
	{
		if (mCurrentTimeView == null)
		{
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null)
		{
			mCurrentTimeView.setText(time);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void setTrackTitle(String toSet)
	{
		// mStatusText keeps the text even when the view is missing, so it can be saved and
		// compared with no_track later.
		mStatusText = toSet;
		if (mTitleView == null)
		{
			mTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTitleView != null)
		{
			mTitleView.setText(toSet);
		}
	}

	/**
	 * Sends the manager an expand request with the four resource array ids, after registering
	 * through setLoadedPlaylist a playlist built with this screen's id, modes and owner but no
	 * tracks added here. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio100907_PlaylistManager.class);
		// Build playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio100907/playlist_27";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// setLoadedPlaylist runs before startService, as the intent itself carries only resource
		// ids and options.
		Audio100907_PlaylistManager.setLoadedPlaylist(expander.build());
		// Parallel arrays
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio100907_track_files);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio100907_track_titles);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio100907_track_descriptions);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio100907_track_types);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, else swaps in mPlaylist, then scrolls to the saved
	 * position. With the service known it consumes the auto-play request as onServiceConnected
	 * does: the explicit track, else track 0, and only when the service is stopped or paused on
	 * another playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this,
				mPlaylist,
				R.layout.audio_list_row_audio100907));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(mPlaylist);
			}
		}
		restoreListPosition();
		if (mPlaylist != null && mAudioService != null)
		{
			if (mAutoPlayTrack >= 0)
			{
				boolean samePlaylist = mPlaylist.matches(mAudioService.getPlaylist());
				if (mAudioService.isStopped() ||
					(mAudioService.isPaused() && !samePlaylist))
				{
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			}
			else
			{
				// With no request pending this returns before anything is cleared.
				if (!mAutoPlayPending)
				{
					return;
				}
				boolean samePlaylist = mPlaylist.matches(mAudioService.getPlaylist());
				if (mAudioService.isStopped() ||
					(mAudioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			mAutoPlayPending = false;
		}
	}

	/**
	 * One named store read and written by every screen that uses this name, so the shuffle and
	 * repeat modes carry over between them.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference comes first, with OFF as its stored default; the playlist, service and
	 * constant fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null)
		{
			if (mPlaylist != null)
			{
				result = mPlaylist.repeatMode;
			}
			else if (mAudioService != null)
			{
				result = mAudioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null)
		{
			if (mPlaylist != null)
			{
				result = mPlaylist.shuffleMode;
			}
			else if (mAudioService != null)
			{
				result = mAudioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException when the stored text names no RepeatMode
		// constant.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
			: null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt(listIndex, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(listIndex, firstVisibleItem);
					if (mPlaylist != null)
					{
						editor.putString(playerState, mPlaylist.playerState.name());
						editor.putInt(currentTrack, mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress()
	{
		if (mSeekbar == null)
		{
			mSeekbar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (mSeekbar != null)
		{
			mSeekbar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Gate for most UI updates: controls, seekbar and receiver broadcasts act only when this is
	 * true. It compares with matches rather than by identity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist());
	}

	/**
	 * Before Android M there is no write-settings grant to check, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService
			(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink()
	{
		if (mBlinker != null)
		{
			mBlinker.start();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the options menu exists the request is only recorded; onCreateOptionsMenu then calls
	 * back here, and the flag is also saved across recreation.
	 */
	private void startRefreshSpinner()
	{
		if (mSpinnerMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(mSpinnerMenuItem);
			mStartProgressWhenReady = false;
		}
		else
		{
			mStartProgressWhenReady = true;
		}
	}
	
	private void stopRefreshSpinner()
	{
		if (mSpinnerMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(mSpinnerMenuItem);
		}
		mStartProgressWhenReady = false;
	}

	/**
	 * When the service plays this playlist, rebuilds the mini-player from its live values: seekbar
	 * range and position, times, title and a new seek listener, reposting the progress updater
	 * while playing. Otherwise it disables the seekbar, shows 0:00 and no_track, stops the blink
	 * and redraws the list. Nothing happens without a seekbar view.
	 */
	private void updatePlayerUi()
	{
		mSeekbar = (SeekBar)findViewById(R.id.seekbar);
		if (mSeekbar != null)
		{
			if (mAudioService != null && isPlayingThisPlaylist())
			{
				mSeekbar.setEnabled(true);
				if (mAudioService.hasTrack())
				{
					mSeekbar.setMax(mAudioService.getDuration());
					// The title is reloaded only when the view was dropped, nothing was set, or it
					// shows no_track, so an error text set by AudioServiceReceiver stays visible.
					if (mTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					String timeString;
					int position = mAudioService.getPosition();
					if (position != -1)
					{
						mSeekbar.setProgress(position);
						timeString = TimeFormatter.format(position);
					}
					else
					{
						mSeekbar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int duration = mAudioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (mAudioService.isPlaying())
					{
						mSeekbar.postDelayed(mProgressUpdater, 1000L);
					}
				}
				else
				{
					mSeekbar.setProgress(0);
				}
				mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; setProgress calls from the updater pass fromUser
						// false and do not feed back into the service.
						if (fromUser && mAudioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								mAudioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(mAudioService.isPlaying());
				return;
			}
			mSeekbar.setEnabled(false);
			mSeekbar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * setLoadedPlaylist must run before startService, because the save request itself carries only
	 * the filename.
	 */
	private void savePlaylistToFile()
	{
		Intent i = new Intent("com.seltatix.indiafmradios.Audio100907.PlaylistManager.action.SAVE", null,
			this, Audio100907_PlaylistManager.class);
		i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio100907_PlaylistManager.setLoadedPlaylist(mPlaylist);
		startService(i);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopTimeBlink()
	{
		if (mBlinker != null && mCurrentTimeView != null)
		{
			mBlinker.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override // PlaylistAdapter.ItemClickListener
	public final void onItemClick(int which)
	{
		// Negative positions are ignored.
		if (which < 0)
		{
			return;
		}
		playTrack(which);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100907");
	}

	@Override // PlaylistAdapter.ContextMenuListener
	public final void onCreateItemContextMenu(ContextMenu menu, int which)
	{
		// Each item id is the playlist index, which onContextItemSelected reads back. Track info
		// is offered only for an existing item, and ringtone only when enabled and the device has
		// telephony.
		if (mPlaylist != null && mPlaylist.isValidIndex(which))
		{
			AudioItem item = mPlaylist.getItem(which);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CTX_GROUP_TRACK_INFO, which, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (mRingtoneEnabled && hasTelephony())
			{
				menu.add(CTX_GROUP_RINGTONE, which, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (mNotificationEnabled)
			{
				menu.add(CTX_GROUP_NOTIFICATION, which, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmEnabled)
			{
				menu.add(CTX_GROUP_ALARM, which, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (mShareEnabled)
			{
				menu.add(CTX_GROUP_SEND, which, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{ return getString(R.string.Audio100907_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics()
	{ return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{ return false; }

	@Override
	protected boolean isParentReachable()
	{ return mParentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Returning from the write-settings screen: with the grant now present the stored request
	 * moves on to the storage step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_CODE_WRITE_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches mini-player buttons. Play sends the playlist's current index, or 0 without a
	 * playlist; prev and next go to the service only while it plays this playlist, otherwise they
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (mAudioService != null)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
						Intent intent = new Intent(mAudioService.getPlayAction(), null,
								this, mAudioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio100907");
					}
				}
				break;
				
				case R.id.pause:
				{
					if (mAudioService != null)
					{
						startService(new Intent(mAudioService.getPauseAction(), null,
								this, mAudioService.getClass()));
					}
				}
				break;

				case R.id.stop:
				{
					if (mAudioService != null)
					{
						startService(new Intent(mAudioService.getStopAction(), null,
								this, mAudioService.getClass()));
					}
				}
				break;

				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(mAudioService.getPrevAction(), null,
								this, mAudioService.getClass()));
					}
					else if (mPlaylist != null)
					{
						mPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(mAudioService.getNextAction(), null,
								this, mAudioService.getClass()));
					}
					else if (mPlaylist != null)
					{
						mPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
				case R.id.indicator_shuffle:
				{
					// The toggle reads the persisted mode, so it works before the playlist has
					// loaded.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					Playlist.RepeatMode currentRepeat = getRepeatMode();
					switch (currentRepeat)
					{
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
						default:
							break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index set in onCreateItemContextMenu, and the group chooses
		// the action; -1 and unknown groups go to the superclass.
		int contextIndex = item.getItemId();
		if (contextIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the actual lookup.
		if (groupId == CTX_GROUP_TRACK_INFO)
		{
			if (mPlaylist != null)
			{
				AudioItem toShow = mPlaylist.getItem(contextIndex);
				if (toShow != null)
				{
					mGettingInfoFor = toShow;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		boolean logPlay = false;
		switch (groupId)
		{
			case CTX_GROUP_RINGTONE:
				// Each sound action checks the write-settings grant first and storage permission
				// second; setAsSound runs only once both are present.
				if (mRingtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(REQ_SET_RINGTONE, contextIndex);
					}
					else
					{
						requestSettingsWritePermission(REQ_SET_RINGTONE, contextIndex);
					}
				}
				break;

			case CTX_GROUP_NOTIFICATION:
				if (mNotificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(REQ_SET_NOTIFICATION, contextIndex);
					}
					else
					{
						requestSettingsWritePermission(REQ_SET_NOTIFICATION, contextIndex);
					}
				}
				break;

			case CTX_GROUP_ALARM:
				if (mAlarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSet(REQ_SET_ALARM, contextIndex);
					}
					else
					{
						requestSettingsWritePermission(REQ_SET_ALARM, contextIndex);
					}
				}
				break;

			case CTX_GROUP_SEND:
				if (mShareEnabled)
				{
					Intent toShare = null;
					if (mPlaylist != null)
					{
						AudioItem toSend = mPlaylist.getItem(contextIndex);
						if (toSend != null)
						{
							String text = buildShareText(toSend);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameId));
							}
							toShare = new Intent(Intent.ACTION_SEND);
							toShare.setType("text/plain");
							toShare.putExtra(Intent.EXTRA_TEXT, text);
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
					if (toShare != null)
					{
						startActivity(toShare);
					}
				}
				break;

			// Builds a play intent for this track and wraps it in a PendingIntent given to the
			// cache service as the autoplay intent, together with a pending intent that reloads
			// this playlist file. Each PendingIntent gets a fresh IdGenerator request code, so one
			// made earlier with other extras is not returned instead.
			case CTX_GROUP_DOWNLOAD_AND_PLAY:
				if (mPlaylist != null)
				{
					AudioItem toPlay = mPlaylist.getItem(contextIndex);
					if (toPlay != null && toPlay.isCacheable() && !toPlay.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist playlist = mPlaylist;
						String newTitle = toPlay.title;
						Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, contextIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
							Audio100907_PlaylistManager.getActionPrefix());
						if (newTitle != null && !newTitle.isEmpty())
						{
							playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", newTitle);
						}
						// Reload intent
						Intent loadPlaylistIntent = Audio100907_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent toNotify = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (toNotify != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// action starts the service with the same data.
							if (mCacheService != null)
							{
								mCacheService.download(toPlay.uri, false, true, toNotify);
							}
							else
							{
								Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", toPlay.uri);
								intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
								intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", toNotify);
								startService(intent);
							}
							logPlay = true;
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CTX_GROUP_CACHE_TRACK:
				if (mPlaylist != null)
				{
					AudioItem toCache = mPlaylist.getItem(contextIndex);
					if (toCache != null && toCache.isCacheable() && !toCache.type.isLiveStream())
					{
						if (mCacheService == null)
						{
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", toCache.uri);
							intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							mCacheService.requestDownload(toCache.uri);
						}
					}
				}
				break;

			case CTX_GROUP_CANCEL_DOWNLOAD:
				if (mPlaylist != null && mCacheService != null)
				{
					AudioItem toCancel = mPlaylist.getItem(contextIndex);
					if (toCancel != null)
					{
						mCacheService.cancelDownload(toCancel.uri);
					}
				}
				break;

			case CTX_GROUP_PLAY_TRACK_NOW:
			case CTX_GROUP_RESUME_TRACK:
				playTrack(contextIndex);
				logPlay = true;
				break;

			case CTX_GROUP_PAUSE_TRACK:
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(contextIndex))
				{
					mAudioService.startIndex = 0;
					mAudioService.setPlayOnStart(false);
					startService(new Intent(mAudioService.getPauseAction(), null,
							this, mAudioService.getClass()));
				}
				break;

			case CTX_GROUP_STOP_TRACK:
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(contextIndex))
				{
					mAudioService.startIndex = 0;
					mAudioService.setPlayOnStart(false);
					startService(new Intent(mAudioService.getStopAction(), null,
							this, mAudioService.getClass()));
				}
				break;

			// Rewinds the track when it is the service's current track of this playlist, and
			// clears its saved progress when the cache service is bound; the list redraws only
			// when one of these happened.
			case CTX_GROUP_RESET_TRACK:
				if (mAudioService != null && mPlaylist != null)
				{
					boolean needPlaylistUpdate = false;
					if (mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(contextIndex))
					{
						mAudioService.startIndex = 0;
						mAudioService.setPlayOnStart(false);
						mAudioService.seekTo(0);
						if (mCacheService != null)
						{
							mCacheService.setItemProgress(mPlaylist.getUri(contextIndex), 0);
						}
						needPlaylistUpdate = true;
					}
					else if (mCacheService != null)
					{
						mCacheService.setItemProgress(mPlaylist.getUri(contextIndex), 0);
						needPlaylistUpdate = true;
					}
					if (needPlaylistUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CTX_GROUP_DELETE_FROM_CACHE:
				if (mPlaylist != null)
				{
					AudioItem toDelete = mPlaylist.getItem(contextIndex);
					if (toDelete != null)
					{
						if (mCacheService == null)
						{
							Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", toDelete.uri);
							startService(intent);
						}
						else
						{
							mCacheService.deleteCached(toDelete.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		if (logPlay)
		{
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio100907");
		}
		return true;
	}

	/**
	 * Inflates the mini-player stub, wires the controls, restores dialog and status state, then
	 * decides how to obtain the playlist. A manager load already running is not restarted;
	 * otherwise expandable playlists are loaded from file and plain ones are built at once from
	 * the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio100907_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				// Couldn't inflate mini-player for some reason.
				stub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			mPlayButton.setOnClickListener(this);
		}

		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			mPauseButton.setOnClickListener(this);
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
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the share actions use it for the app-name fallback text.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			mShowingTrackInfo = trackInfoPending;
			mBadHtml = savedInstanceState.getString(KEY_BAD_HTML);
			mGettingInfoFor =
				savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (mGettingInfoFor != null)
			{
				trackInfoPending = true;
			}
			mTrackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (mStatusText != null)
			{
				setTrackTitle(mStatusText);
			}
			mStartProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			mNeedRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			mPlaylistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		boolean fromNotification;
		// NOTE: This intent will be null after configuration changes.
		Intent i = getIntent();
		if (i != null)
		{
			// A null savedInstanceState marks a fresh launch; after recreation the extra is
			// ignored so the track does not play again.
			mAutoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Launches from the notification never auto-play.
		mAutoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Audio100907_PlaylistManager.isLoading(this))
		{
			// First determine if this is an expandable playlist.
			mPlaylistIsExpandable = Playlist.isExpandable(
				this,
				R.array.Audio100907_track_types,
				R.array.Audio100907_track_files);
			if (mPlaylistIsExpandable)
			{
				mNeedRefreshAction = true;
				// A saved file up to 86400000 ms (24 hours) old is accepted; while track info is
				// shown or pending, 0 is passed instead.
				loadPlaylistWithMaxAge(!mShowingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio100907/playlist_27";
				Playlist.PlaylistExpander loaded = expander.addTracks(
					this,
					R.array.Audio100907_track_files,
					R.array.Audio100907_track_titles,
					R.array.Audio100907_track_descriptions,
					R.array.Audio100907_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				mPlaylist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// This Activity is already loading the playlist.
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flag is computed here; after recreation it came
				// from the saved state.
				mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio100907_track_types,
					R.array.Audio100907_track_files);
			}
			if (Audio100907_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
		{
			mRotation = d.getRotation();
		}
		// -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady passes a real
		// color.
		applyThemeColors(-1);
	}

	// The split-out track info helpers (TrackStreamResultListener, TrackInfoLoadListener) reach
	// the activity's private steps through these. Its failure toast copy is not built, so a
	// lookup that gives nothing shows the item's own info, as its own code did.
	static void onTrackInfoResult(Audio100907 activity, AudioItem item, TrackInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	// Ends the lookup.
	static void endTrackInfoLookup(Audio100907 activity)
	{
		activity.mInfoTask = null;
		activity.mGettingInfoFor = null;
	}

	// The filled dialog starts at its top.
	static void resetTrackInfoScroll(Audio100907 activity)
	{
		activity.mTrackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	static void beforeShowingTrackInfo(Audio100907 activity)
	{
	}

	/**
	 * Both dialogs are managed: built once here and filled in onPrepareDialog on every showDialog.
	 * Closing the info dialog by OK or back clears mShowingTrackInfo so it is not restored;
	 * cancelling the progress dialog cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface di, int which)
						{
							mShowingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							mShowingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Only a running task is cancelled and the dialog removed; with no task
						// the cancel just closes it.
						if (mInfoTask != null)
						{
							mInfoTask.cancel(true);
							mInfoTask = null;
							mGettingInfoFor = null;
							removeDialog(DIALOG_GETTING_INFO);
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
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * mNeedRefreshAction is set, and a spinner request recorded before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShareVisible)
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
		if (mNeedRefreshAction)
		{
			mSpinnerMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			mSpinnerMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the lookup stops it from posting a dialog to a destroyed activity's handler.
		if (mInfoTask != null)
		{
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		mGettingInfoFor = null;
		mAudioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and expands the playlist again from the resource arrays.
	 * Share prefers the service's now-playing text plus the URI of a remote current item, then
	 * buildShareText on the local current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio100907");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String text = "";
				if (mAudioService != null && mAudioService.hasTrack())
				{
					String nowPlaying = mAudioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = mAudioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + current.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
				{
					text = buildShareText(mPlaylist.getCurrentItem());
				}
				String message = text.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
				Intent toShare = new Intent(Intent.ACTION_SEND);
				toShare.setType("text/plain");
				toShare.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(toShare);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so refreshPlaylistView can restore it later.
		saveListPosition();
		mRetained = false;
	}

	/**
	 * For the info dialog, each artist, album, year, stream status and description row shows only
	 * when its field is non-empty, with heading and separator following the text. For the progress
	 * dialog it starts the lookup for mGettingInfoFor: live streams use StreamInfoTask2 unless the
	 * URL equals mBadHtml, assets use AssetInfoTask on an opened descriptor, and everything else
	 * uses StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (mShowingTrackInfo && mTrackInfoView != null)
			{
				TextView headingView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (headingView != null)
				{
					headingView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
						mTrackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View separator = null;
				View heading = null;
				TextView textView = null;

				separator = mTrackInfoView.findViewById(R.id.artist_line);
				heading = mTrackInfoView.findViewById(R.id.artist_heading);
				textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);

				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(mTrackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				separator = mTrackInfoView.findViewById(R.id.album_line);
				heading = mTrackInfoView.findViewById(R.id.album_heading);
				textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);

				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(mTrackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				separator = mTrackInfoView.findViewById(R.id.year_line);
				heading = mTrackInfoView.findViewById(R.id.year_heading);
				textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);

				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(mTrackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				separator = mTrackInfoView.findViewById(R.id.shoutcast_line);
				heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);

				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(mTrackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				separator = mTrackInfoView.findViewById(R.id.description_line);
				heading = mTrackInfoView.findViewById(R.id.description_heading);
				textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)
							mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, once the ScrollView knows
							// its content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (separator != null)
					{
						separator.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_INFO)
		{
			final AudioItem toShow = mGettingInfoFor;
			if (toShow != null)
			{
				// Start the appropriate task.
				if (toShow.type.isLiveStream())
				{
					if (hasNewTrackInfo(toShow.uri))
					{
						mGettingInfoFor = toShow;
						StreamInfoTask2 task = new StreamInfoTask2(
							new TrackStreamResultListener(this, toShow));
						mInfoTask = task;
						task.execute(new String[]{toShow.uri});
						return;
					}
					showTrackInfo(toShow, TrackInfo.empty());
					return;
				}
				mGettingInfoFor = toShow;
				TrackInfoListener listener = new TrackInfoLoadListener(this, toShow);
				if (toShow.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					mInfoTask = task;
					try
					{
						String filename = toShow.uri;
						String folder = mPlaylist != null ? mPlaylist.folder : null;
						// Folder and filename are joined with a slash when the playlist has a
						// non-empty folder. Example: folder "music" and uri "a.mp3" give
						// "music/a.mp3".
						String requestedFilename = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(requestedFilename)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						mInfoTask = null;
						mGettingInfoFor = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_INFO);
									fillTrackInfo(toShow, TrackInfo.empty());
									mTrackInfoScrollY = 0;
									mShowingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				mInfoTask = task;
				task.execute(new String[]{toShow.uri});
				return;
			}
			// Can't do anything without an item.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checked != null)
				{
					checked.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null)
				{
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted storage permission completes the stored request with pendingTrackIndex; a denial
	 * or an empty result does nothing more. The pending fields clear in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQ_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists the manager's saved status picks the refresh: EXPANDED starts a new
	 * expansion, SAVED a reload from file with an 86400000 ms age limit; any other status leaves
	 * the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (mPlaylistIsExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio100907_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read from the live view only while the info dialog shows;
	 * otherwise the key is not written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mGettingInfoFor != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO,
				mGettingInfoFor);
		}
		outState.putString(KEY_BAD_HTML, mBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView =
				mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, mStartProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, mNeedRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
		outState.putString(KEY_STATUS_TEXT, mStatusText);
	}

	/**
	 * Reads the player type, binds the player service unless bound or binding, binds the cache
	 * service, registers three local receivers and refreshes the UI. onStop reverses each step,
	 * and the null checks keep registrations from doubling.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (mReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mReceiver = new AudioServiceReceiver();
			if (mReceiver != null)
			{
				mBroadcastManager.registerReceiver(mReceiver, filter);
			}
		}
		if (mSetRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
			{
				mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
			}
		}
		if (mPlaylistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
			{
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The title view is dropped so the next
	 * updatePlayerUi reloads the now-playing title.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (mPlaylistIsExpandable && !Audio100907_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}
		if (mCacheSession != null)
		{
			mCacheSession.cancel(true);
			mCacheSession = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (mCacheBound)
		{
			unbindService(cacheConnection);
			mCacheBound = false;
		}
		if (mReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mSetRingtoneReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		mTitleView = null;
		mSeekbar = null;
		stopRefreshSpinner();
	}

	/**
	 * A real background color fills the mini-player bar; backupColor then goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int backupColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(backupColor);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	protected void setContentView()
	{ setContentView(R.layout.audio_main); }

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
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist, reapply the saved modes,
	 * merge it into the service and redraw; PLAYLIST_NOT_LOADED starts an expansion; an ERROR with
	 * status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoPlay is true when the service is known and holds either no playlist or one
				// matching the current mPlaylist; it is computed before mPlaylist is replaced.
				boolean autoPlay = !(mAudioService == null
					|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist));
				// Modes are read before the swap and written onto the loaded list, so the
				// persisted choice overrides whatever the file held.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio100907_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = savedRepeatMode;
					mPlaylist.shuffleMode = savedShuffleMode;
					mergeLoadedPlaylist(mPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylistToFile();
					if (autoPlay)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
					updatePlayerUi();
					if (mAudioService != null && isPlayingThisPlaylist()
							&& mAudioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoPlay = !(mAudioService == null
					|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().matches(mPlaylist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio100907_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = savedRepeatMode;
					mPlaylist.shuffleMode = savedShuffleMode;
					mergeLoadedPlaylist(mPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					if (autoPlay)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// PLAYLIST_SAVED needs no handling, so only ERROR reaches the status switch.
			if (!"com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.seltatix.indiafmradios.Audio100907.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String rawStatus = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (rawStatus != null)
				{
					// valueOf throws IllegalArgumentException when the status text names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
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

	/**
	 * Applies player broadcasts to the mini-player and ignores every one while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws for a missing or unknown state string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (mAudioService != null)
						{
							setTrackTitle(mAudioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (mSeekbar != null)
						{
							mSeekbar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stop blanks a real title but leaves no_track as it is.
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
			{
				if (mSeekbar != null)
				{
					int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					mSeekbar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// A non-empty title arriving while the service is stopped is blanked when a
					// real title is showing; an empty or null title becomes no_track.
					if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped
							&& mStatusText != null
							&& !mStatusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR acts here, replacing the title with its message; TRACK_CHANGED passes
			// through without changes.
			if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)
					&& "com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
			{
				String rawStatus = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				if (rawStatus != null)
				{
					setTrackTitle(rawStatus);
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the player and the files on disk.
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio100907 activity;

		/**
		 * Walks every playlist item that has cache data, stopping early when cancelled. A
		 * downloaded flag is cleared when offline or the file is gone; a DOWNLOADED state gets the
		 * flag when online with the file present, else resets to NONE. With the service known,
		 * queued items start downloading on Wi-Fi, stale PLAYING or STREAMING states become
		 * STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED. True means
		 * something changed.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.mPlaylist;
			boolean result = false;
			if (playlist != null && activity.mCacheService != null)
			{
				boolean connected = NetworkState.isConnected();
				boolean onWifi = NetworkState.isWifi();
				if (activity.mAudioService != null)
				{
					boolean includesCurrent = activity.mPlaylist.matches(activity.mAudioService.getPlaylist());
					AudioItem current = includesCurrent ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
					int count = activity.mPlaylist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean hasCurrent = item.isSameAs(current);
							if (activity.mCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (!(connected && activity.isCachedFileExists(cacheItem.fileName)))
									{
										// No, remove from playlist.
										activity.mCacheService.setItemFlag(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (connected && activity.isCachedFileExists(cacheItem.fileName))
									{
										activity.mCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (onWifi && state == CacheItem.CacheState.QUEUED)
								{
									// This item was waiting in the download queue
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.mCacheService.requestDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!includesCurrent || !hasCurrent))
								{
									activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// Runs whether or not the item had cache data, so the service's
							// current item always gets its live state.
							if (includesCurrent && hasCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A stopped service leaves the current item's state unchanged.
									if (!activity.mAudioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.mCacheService.setItemStatus(uri, newState);
								result = true;
							}
						}
					}
				}
				else
				{
					int count = activity.mPlaylist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.mCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (connected && activity.isCachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.mCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (connected && activity.isCachedFileExists(cacheItem.fileName))
									{
										activity.mCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.mPlaylist != null)
			{
				AudioCacheService cacheService = activity.mCacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the background pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && activity.recyclerView != null)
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
