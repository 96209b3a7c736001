/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a second bound AudioCacheService tracks
 * downloaded copies of tracks. Button taps, list taps and menu choices become intents started at
 * the service, and the service reports back through local broadcasts that AudioServiceReceiver
 * turns into seek bar, time, title and button updates. The fields playlist, audioService and
 * audioCacheService are shared by all these paths and may each be null, so nearly every step
 * checks them first. Expandable playlists are loaded or expanded by Audio100895_PlaylistManager
 * through started intents, and the results arrive through PlaylistManagerReceiver.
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
 * Also acts as the adapter's click and context-menu listener. PlaylistAdapter reports row indexes
 * to onItemClick and onCreateItemContextMenu, and the menu item id then carries that index on into
 * onContextItemSelected.
 */
public class Audio100895 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids passed to showDialog and removeDialog. For each id, onCreateDialog builds the dialog
	 * once and onPrepareDialog fills or drives it every time it is shown.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_PROGRESS = 3;

	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// Status member variables
	private boolean			bindRequested					= false;
	/**
	 * Set when the cache connection is made and null while unbound. In that case the cache actions
	 * in onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
	 * intents.
	 */
	private AudioCacheService	audioCacheService;
	/**
	 * Last text put into the title view. updateControls compares it with the no_track string to
	 * decide whether to replace it, and it is saved across recreation under StatusText.
	 */
	private String			statusText;
	private int				toolbarColor;
	/**
	 * Created with the activity, so work posted to it runs on the main thread after the current
	 * callback returns; the track info steps use it to swap dialogs.
	 */
	private final Handler	handler							= new Handler();
	private PlayerType playerType = PlayerType.STREAM;

	// Playlist member variables
	private Playlist		playlist;			// currently loaded playlist
	/**
	 * True when the track resources describe a playlist that needs expanding. In that case the
	 * list comes from the playlist manager (load, expand, save) instead of being built in place
	 * from the resource arrays.
	 */
	private boolean			playlistExpandable;
	/**
	 * Set only on a fresh launch not opened from the notification. It is cleared once auto-play
	 * has been decided in onServiceConnected or updatePlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack launch extra; -1 means no explicit track was asked for.
	 */
	private int				autoPlayTrack					= -1;

	// Cache member variables
	private boolean cacheBound;

	// Player member variables
	private Toast			toast					= null;
	protected RecyclerView	recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog is open. It is saved so the dialog content survives
	 * recreation, and the dialog's OK and cancel handlers reset it.
	 */
	boolean				showingTrackInfo;
	private View			trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the view
	 * and onPrepareDialog scrolls back to it.
	 */
	int						trackInfoScrollY;
	/**
	 * The trackInfo* strings hold the text of the track info dialog; onPrepareDialog hides the
	 * section of each string that is null or empty.
	 */
	String					trackInfoTitle;
	String					trackInfoArtist;
	String					trackInfoAlbum;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;
	/**
	 * Item whose info is being looked up while the progress dialog shows. It is saved as a
	 * Parcelable, so after recreation onCreate treats a lookup as pending.
	 */
	AudioItem				pendingItem;
	/**
	 * The running lookup task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask			currentInfoTask;

	/**
	 * A live stream whose URI equals this value skips the stream status lookup in onPrepareDialog
	 * and shows empty info instead.
	 */
	volatile String			lastBadHtml;
	/**
	 * The refresh action item. It stays null until onCreateOptionsMenu finds it, and also when
	 * refresh is not offered.
	 */
	private MenuItem		refreshMenuItem;
	/**
	 * refreshSpinning remembers a requested spinner that could not start because the menu did not
	 * exist yet. refreshNeeded decides whether the refresh item stays in the menu at all.
	 */
	private boolean			refreshSpinning, refreshNeeded;

	/**
	 * -1 until onCreate resolves the app name resource, which supplies the fallback share text.
	 */
	int						appNameResId			= -1;
	private TrackInfoTask	trackInfoLoader;

	/**
	 * Looked up lazily by the setters. onStop and playTrack null some of these so the next use
	 * looks them up again.
	 */
	private TextView trackTitleView, timeCurrentView, timeTotalView;
	private ImageButton   playButton, pauseButton;
	private SeekBar		  seekBar;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * These flags, together with ringtoneEnabled above, decide which entries
	 * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
	 * shareMenuEnabled keeps or removes the share item of the options menu.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Rotation of the default display, read once in onCreate; -1 if no display was returned.
	 */
	private int displayRotation = -1;
	private boolean retainingInstance;

	// Pending ringtone request: permission request code and track index
	private int pendingRequestCode = -1, pendingPermissionCode = -1;

	// Audio Settings
	private int	primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

	// Service binding and intercommunication
	private boolean					serviceBound				= false;
	/**
	 * Player service taken from the binder. It is null before the first connection and after
	 * onDestroy.
	 */
	private AudioService			audioService;
	/**
	 * Connection for the player service. On connect it refreshes the controls, reconciles the
	 * activity's playlist with the one the service holds, and then decides any pending auto-play.
	 */
	private ServiceConnection		playerConnection			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder)
		{
			// The binder exposes the service through serviceRef and the result is cast, so the
			// binder must be this app's ServiceBinder wrapping an AudioService.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			updateControls();
			traceSeekBar();
			// Paused playback of this playlist is shown by blinking the current time.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			// A non-empty service playlist that matches this one wins, so the activity and the
			// service share one Playlist object. An empty or missing service playlist is replaced
			// by the activity's. A non-empty playlist that does not match is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					if (playlist.matches(p))
					{
						// Adopting the service's instance keeps the current index and player state
						// the service already has.
						playlist = p;
						audioService.startIndex = 0;
						// traceCache() returns false, so this turns play-on-start off. startIndex
						// is reset to 0 every time a playlist is handed over.
						audioService.setPlayOnStart(traceCache());
						traceCache();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(traceCache());
				}
				traceCache();

				// An explicit AutoPlayTrack index from the launch intent wins over the plain
				// auto-play of track 0. Both flags are cleared so the track is not started again
				// later in updatePlaylistView(). As there, auto-play never interrupts audio.
				boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Mode icons read the stored preferences first, so they are right even before a
			// playlist exists.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service. On connect it points the service at audio_cache.dat and
	 * then calls loadAndMerge with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio100895_cache.dat");
			traceCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			trackInfoLoader = null;
			traceCache();
		}
	};
	private AudioServiceReceiver	audioServiceReceiver;
	private LocalBroadcastManager	localBroadcastManager;
	/**
	 * Blinks the current time label while playback is paused. Each run flips the label between
	 * visible and invisible; startTimeBlink and stopTimeBlink drive it.
	 */
	private Blinker					titleBlinker				= new Blinker( new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE
						: View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	} );
	private boolean	timeBlinkOn	= false;
	/**
	 * Repeats once a second while the service reports playing, copying the service position into
	 * the seek bar and the time label. It stops rescheduling itself as soon as isPlaying turns
	 * false. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if( seekBar != null )
				{
					int pos = audioService.getPosition();
					if( pos != -1 )
					{
						seekBar.setProgress(pos);
						setTimeCurrent( formatTime( pos) );
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeCurrent( "0:00" );
					}

					if( audioService.isPlaying() )
						seekBar.postDelayed(progressUpdater, 1000);
					// When the seek bar exists the method returns here. Without one nothing is
					// updated and nothing is rescheduled.
					return;
				}
				traceSeekBar();
			}
		}
	};

	private SetRingtoneReceiver		setRingtoneReceiver;
	private CacheSyncTask			cacheSyncTask;
	private PlaylistManagerReceiver	playlistManagerReceiver;

	/**
	 * These four helpers return fixed values and change no state. Where traceCache() is passed as
	 * an argument, it supplies false.
	 */
	private static boolean traceStateChanges()
	{
		return true;
	}

	private static boolean traceSeekBar()
	{
		return false;
	}

	private static boolean traceNowPlaying()
	{
		return true;
	}

	private static boolean traceCache()
	{
		return false;
	}

	/**
	 * Builds share text of the form "title (artist, album, year)", leaving out empty parts, and
	 * the parentheses too when all three are empty; remote items then get their URI. Example:
	 * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only
	 * the URI is used. A null item gives an empty description, and the result is always wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String trackDesc = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}

				// A remote item appends a space and its URI after the title part.
				if (item.isRemote())
					title += (title.length() > 0 ? " " : "")
							+ item.uri;

				trackDesc = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackDesc += item.uri;
			}
		}

		return getString( R.string.listening_to, trackDesc);
	}

	/**
	 * Sets the ringtone, notification or alarm sound for track index item once
	 * WRITE_EXTERNAL_STORAGE is granted. Request codes 1, 2 and 3 pick the type here and again in
	 * onRequestPermissionsResult, so both switches must stay in step. The pending fields carry the
	 * request across the permission dialogs and are cleared when it completes or is declined.
	 */
	private void requestRingtonePermission(int requestCode, int item)
	{
		pendingRequestCode = requestCode;
		pendingPermissionCode = item;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, an explanation dialog comes first. The real request starts
			// only from its OK button and reads pendingRequestCode, because the click arrives
			// after this method has returned.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showPermissionDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio100895.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPermissionCode = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingPermissionCode = -1;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
							}
						});
				return;
			}
			// Without a rationale the system request starts at once; its result comes back to
			// onRequestPermissionsResult with the same code.
			ActivityCompat
					.requestPermissions(
							this,
							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							requestCode);
			return;
		}

		// The permission is already held, so the sound is set now. Codes other than 1 to 3 do
		// nothing, and the pending request is cleared either way.
		switch (requestCode)
		{
			case 1:
				setRingtoneFromItem( item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem( item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem( item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's playlist file, passing maxAge in
	 * milliseconds. onCreate passes one day, or 0 while track info is shown or pending; onRestart
	 * passes one day. The receiver registered in onStart listens for the LOADED and NOT_LOADED
	 * broadcasts.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent startIntent = new Intent(
				"com.seltatix.indiafmradios.Audio100895.PlaylistManager.action.LOAD",
				null,
				this,
				Audio100895_PlaylistManager.class );
		startIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100895_playlist.json");
		startIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	// Track Info Dialog
	private void setShoutcastTrackInfo( AudioItem item, TrackInfo trackInfo )
	{
		// Fills the dialog fields from a stream status. The title gets the current song after a
		// blank line, and the stream text lists online state, current and unique listeners, peak,
		// maximum and bitrate on separate lines. Artist, album and year are cleared; the
		// description comes from the item.
		String shoutcastText;
		// TrackInfo.empty() is compared by reference, so only that exact object counts as no info.
		if( trackInfo != null && trackInfo != TrackInfo.empty() )
		{
			// Uses the platform line separator. Example: title "Radio" and song "X" give "Radio",
			// two separators, then "X"; an empty song title leaves just "Radio".
			final String nl = System.getProperty( "line.separator" );
			if ( trackInfo.getSongTitle().length() > 0 )
				trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A status of 0 reads as offline and any other value as online.
			shoutcastText = getString(
					( trackInfo.status != 0 )
							? R.string.metadata_status_online
							: R.string.metadata_status_offline ) + nl +
					getString( R.string.metadata_current_listeners, trackInfo.currentListeners,
							trackInfo.uniqueListeners ) + nl +
					getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + nl +
					getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + nl +
					getString( R.string.metadata_bitrate, trackInfo.bitrate );
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The split-out track info helpers (Audio100895StreamResultListener,
	// Audio100895TrackMetadataListener, Audio100895ShowTrackInfoRunnable) reach the activity's
	// private steps through these.
	static void onTrackInfoResult(Audio100895 activity, AudioItem item, TrackInfo trackInfo)
	{
		// No status could be had at all: the failure toast instead of the dialog.
		if (trackInfo == null)
		{
			activity.resetTrackInfoState();
			new Audio100895TrackInfoErrorRunnable(activity).run();
		}
		else
			activity.showTrackInfo(item, trackInfo);
	}

	// Ends the lookup.
	void resetTrackInfoState()
	{
		currentInfoTask = null;
		pendingItem = null;
	}

	// The filled dialog starts at its top.
	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	void refreshTrackInfoViews()
	{
	}

	/**
	 * Clears the lookup state at once, then posts the dialog swap to the handler so that
	 * removeDialog and showDialog run on the main thread. The fields set there are what
	 * onPrepareDialog copies into the dialog, and the scroll position is reset to the top.
	 */
	private void showTrackInfo( final AudioItem item, final TrackInfo trackInfo )
	{
		currentInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					setShoutcastTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle indicator. Sequential uses the plain shuffle drawable in the dimmer
	 * secondaryColor. Shuffle uses primaryColor and keeps whatever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton btn_shuffle  = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( btn_shuffle != null )
		{
			int tintColor;
			switch( mode )
			{
				case SEQUENTIAL:
					btn_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = secondaryColor;
					break;
				case SHUFFLE:
					tintColor = primaryColor;
					break;
				default:
					btn_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn_shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			btn_shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Shuffle, Repeat
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Applies the mode to the activity's playlist and to the service's playlist, shuffling
		// each on SHUFFLE. It then stores the mode name under PLAYLIST_MODE and shows the message,
		// if one was given.
		if( playlist != null )
		{
			playlist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is not shuffled again when hasSameOrder reports it in the same
			// order as the activity's list. That covers both fields pointing at one object that
			// was already shuffled above.
			if( mode == Playlist.ShuffleMode.SHUFFLE
					&& ( playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true ) )
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		// The stored name is read back by loadShuffleMode through valueOf, so it must stay the
		// name of a ShuffleMode constant.
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString( "PLAYLIST_MODE", mode.name() );
				spe.commit();
			}
		}
		if( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Sets the repeat indicator. OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the
	 * repeat-one icon, and ALL_TRACKS the plain icon, both of the latter in primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView btn_repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if( btn_repeat != null )
		{
			int tintColor;
			switch( mode )
			{
				case OFF:
					btn_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = secondaryColor;
					break;
				case ONE_TRACK:
					btn_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = primaryColor;
					break;
				case ALL_TRACKS:
					btn_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn_repeat.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = primaryColor;
					break;
				default:
					btn_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btn_repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			btn_repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Shuffle, Repeat
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Unlike shuffle, repeat reaches the service through its setRepeatMode rather than through
		// its playlist; the mode name is stored under REPEAT_MODE.
		if( audioService != null )
			audioService.setRepeatMode(mode);
		if( playlist != null )
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString( "REPEAT_MODE", mode.name() );
				spe.commit();
			}
		}
		if( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Builds a two-button dialog. Both buttons report to clickHandler, which tells them apart by
	 * the which argument, and a back press or outside tap goes to cancelHandler.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler )
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Shows pause and hides play only when forcePause is true and the service is playing this
	 * playlist; otherwise play shows. Callers pass the service's playing state, or a constant when
	 * a state broadcast already decides it.
	 */
	private void updatePlayPauseButtons(boolean forcePause)
	{
		boolean isPlaying = forcePause && isPlayingCurrentPlaylist();
		if( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if( playButton != null )
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if( pauseButton != null )
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * for a file at the service's cached path.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to choose
	 * between a stream lookup and empty info.
	 */
	private boolean isHtmlChanged(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Asks the user for the system write-settings grant, which onContextItemSelected requires
	 * before any sound is set. OK opens the settings screen for this package with request code 50,
	 * and onActivityResult resumes with the stored codes. Declining or cancelling drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int item)
	{
		pendingRequestCode = requestCode;
		pendingPermissionCode = item;

		showPermissionDialog(getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no service or no new playlist nothing happens. When the service has no playlist
		// yet, the new one is handed over as it is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// For the same object, only the player state is copied. A different object that
				// does not match means another playlist is playing, so the service keeps its own.
				if (servicePlaylist != newPlaylist)
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					// The service index is trusted only if it still points at the playing item;
					// otherwise that item is searched in the new list by item, then by URL.
					// Example: the playing item sits at index 3 in the service list and at 5 in
					// the new one, so the new current index becomes 5. A result of -1 leaves the
					// new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUrl(current.uri);
						}
						else
							index = -1;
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

	/**
	 * Updates the text of one reused Toast rather than creating a new one for each message; null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if( toast == null )
			{
				toast = Toast
						.makeText(
								this,
								"",
								Toast.LENGTH_SHORT);
			}
			if( toast != null )
			{
				toast.setText( message);
				toast.show();
			}
		}
	}

	/**
	 * Chooses the control colors. -1 means taking primaryColor from the toolbar theme's text
	 * color; if that attribute is missing, the old primaryColor stays. secondaryColor starts equal
	 * to primaryColor and becomes the theme's secondary color when a toolbar theme exists.
	 * Buttons, title and times are then tinted with the primary color, shuffle and repeat with the
	 * secondary.
	 */
	private void applyThemeColors(int primaryColor_)
	{
		if (primaryColor_ == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor_ = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				primaryColor = primaryColor_;
			}
		}
		else
			primaryColor = primaryColor_;
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if( playIcon != null )
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if( pauseIcon != null )
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if( trackTitleView != null )
			trackTitleView.setTextColor(primaryColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if( timeCurrentView != null )
			timeCurrentView.setTextColor(primaryColor);
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if( prevIcon != null )
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if( nextIcon != null )
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if( shuffleIcon != null )
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if( repeatIcon != null )
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if( timeTotalView != null )
			timeTotalView.setTextColor(primaryColor);
	}

	/**
	 * Checks in order: storage is mounted, a playlist exists, the index is valid, the item is not
	 * a live stream, and for the ringtone type the device is a phone. Each failure shows its own
	 * long toast. On success, SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Like setTimeCurrent and setStatusText, it looks the view up on first use and caches it,
	 * doing nothing when the layout has no such view.
	 */
	private void setTimeTotal(String timeString)
	{
		if( timeTotalView == null )
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if( timeTotalView != null )
			timeTotalView.setText( timeString);
	}

	/**
	 * Makes index current, hands the playlist to the service and starts it playing that index.
	 * Nothing is sent when the adapter has no item there or the service is not connected, although
	 * the playlist index is still set. When the service is not bound yet, the play intent is also
	 * used to bind, and updateControls then runs from onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updateControls treat the title as unset and show the
			// new track's now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setTimeCurrent(String timeString)
	{
		if( timeCurrentView == null )
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if( timeCurrentView != null )
			timeCurrentView.setText( timeString);
	}

	/**
	 * Returns "audio_event": "Audio" lowercased to "audio", plus the suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException, for example "Invalid type: 99".
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	/**
	 * Keeps statusText in step with the title view; the text is stored even when the view is
	 * missing, so it can be saved and compared later.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if( trackTitleView == null )
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if( trackTitleView != null )
			trackTitleView.setText(text);
	}

	/**
	 * Starts expansion of the playlist from the track resource arrays. A playlist built with no
	 * tracks, carrying the id, the modes and the owner class, is given to the manager first. The
	 * intent then names the four resource arrays and asks for the result to be saved to the
	 * playlist file. The refresh spinner runs until the EXPANDED or ERROR_EXPANDING broadcast
	 * stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100895.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio100895_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio100895/playlist_6";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio100895_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio100895_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio100895_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio100895_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio100895_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100895_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, then restores
	 * the saved scroll position. With both a playlist and a service it performs any pending
	 * auto-play under the same rule as onServiceConnected.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio100895));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing is pending, so it returns without touching autoPlayPending.
				if (!autoPlayPending)
					return;
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences holding PLAYLIST_MODE and REPEAT_MODE. The list position uses
	 * getPreferences instead, which is a separate file for this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins. Since loadRepeatMode defaults to OFF, the playlist and service
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException; loadShuffleMode below behaves the same way for
	 * PLAYLIST_MODE.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences sp = getPrefs();
		return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences sp = getPrefs();
		return sp != null
				? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index, in
	 * the activity's preferences. It runs from onPause and before a refresh.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, which is stored as 0 so restoreListPosition()
			// always scrolls to a valid row.
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						spe.putString("playerState", playlist.playerState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * Clears the seek bar and shows 0:00, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}

	/**
	 * True only when both exist and the service's playlist matches this screen's. updateControls,
	 * prev and next depend on it, and AudioServiceReceiver returns at once without it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below Android M there is no separate write-settings grant, so the permission counts as held.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as not being one.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Only the fully mounted state passes; read-only storage fails the check.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item as a spinner when the menu exists. Otherwise it records
	 * refreshSpinning, so onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private void startRefreshProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		refreshSpinning = pending;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Resyncs the seek bar, the times, the title and the buttons with the service. When the
	 * service plays this playlist, the bar is enabled; if a track is loaded it also gets the
	 * duration as max, the current position and a one-second updater. Otherwise everything resets
	 * to 0:00 and no_track, blinking stops and the list redraws.
	 */
	private void updateControls()
	{
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was reset, nothing was shown yet,
					// or it still reads no_track, so a status or error text already shown stays in
					// place.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setStatusText(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					String timeString;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeString = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setTimeCurrent(timeString);
					int duration = audioService.getDuration();
					setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags act here. Seeking also requires the service to still be
						// playing this playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setTimeCurrent(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setStatusText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.seltatix.indiafmradios.Audio100895.PlaylistManager.action.SAVE", null,
				this, Audio100895_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100895_playlist.json");
		Audio100895_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopTimeBlink()
	{
		if (titleBlinker != null && timeCurrentView != null)
		{
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores negative indexes such as RecyclerView.NO_POSITION, then plays the row and logs a
	 * Play event.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100895");
	}

	/**
	 * Adds entries whose group id selects the action in onContextItemSelected (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share) and whose item id is the track index. The track info entry
	 * needs a non-null item, and the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhone())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareItemEnabled)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio100895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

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
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 comes back from the write-settings screen opened by requestWriteSettingsPermission.
	 * If the grant is now held, the stored request goes on to the storage permission step;
	 * otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionCode != -1)
					requestRingtonePermission(pendingRequestCode, pendingPermissionCode);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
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
	 * Play hands the playlist to the service and starts its current track, or track 0 when there
	 * is no playlist. Prev and next go to the service only while it plays this playlist; otherwise
	 * they move the activity playlist's current index and redraw, or toast when there is none.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// With no bound service the tap does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio100895");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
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
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the track index. An item id of -1 or an
	 * unknown group goes to super. Groups 1 to 3 secure write-settings first, then storage
	 * permission, and groups 11 to 19 drive the cache and the player for one track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		// Stores the item and opens the progress dialog; the lookup itself starts in
		// onPrepareDialog.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					pendingItem = item;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestRingtonePermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareItemEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String description = describeItem(item);
							String text = description.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
									: description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					// The share intent goes out only when a text could be built; otherwise a toast
					// has already explained why.
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Download with auto-play. A PLAY PendingIntent for this track, carrying the playlist
			// id, the manager prefix, the title and a PendingIntent that reloads the playlist
			// file, is handed to the cache service with the download. With the cache unbound, the
			// DOWNLOAD action is started with the same URI and auto-play intent instead.
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from IdGenerator.next(). With
						// flags 0 an existing PendingIntent with the same code and an equal intent
						// would be returned with its old extras.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
						if (p != null)
							playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", p.id);
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX",
								Audio100895_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
						Intent loadIntent = Audio100895_PlaylistManager.createLoadIntent(this,
								"Audio100895_playlist.json");
						playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
								audioCacheService.download(item.uri, false, true, autoplayIntent);
							else
							{
								Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio100895");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// A plain download request, with the same eligibility as group 11: the item must be
			// cacheable and not a live stream.
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.requestDownload(item.uri);
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio100895");
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewind: the playing track seeks to 0. The saved progress is cleared whenever the
			// cache is bound, and the list redraws only when something changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy, either through the bound service or through a DELETE
			// intent.
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCached(item.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets up the views, restores the saved dialog and refresh state, and reads the launch extras.
	 * It then gets a playlist: expandable lists go through the playlist manager, while the others
	 * are built from the resource arrays at once. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio100895_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id set in its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used here and in many later calls without a null check, so the layout
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameId(this);

		// True when a track info dialog or lookup was active before recreation; it makes the
		// playlist load below use a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		// autoPlayPending is set only on a fresh launch that did not come from the notification;
		// an AutoPlayTrack extra is read in either case.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, no new load starts. On a fresh start the expandable
		// flags are recomputed, and the spinner resumes if an expansion is under way.
		if (!Audio100895_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio100895_track_types,
					R.array.Audio100895_track_files);
			if (playlistExpandable)
			{
				// refreshNeeded keeps the refresh item in the options menu.
				refreshNeeded = true;
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// For a list that is not expandable, the playlist is built in memory from the four
				// resource arrays with the stored modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio100895/playlist_6";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio100895_track_files,
						R.array.Audio100895_track_titles,
						R.array.Audio100895_track_descriptions,
						R.array.Audio100895_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start needs this; a restored instance already read both flags from
				// the Bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio100895_track_types,
						R.array.Audio100895_track_files);
			}
			if (Audio100895_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		// -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady
		// may apply a text color later.
		applyThemeColors(-1);
	}

	/**
	 * Builds each dialog once per id, and the info dialog's view is kept in trackInfoView for
	 * onPrepareDialog. Closing it by OK or cancel clears showingTrackInfo. Cancelling the progress
	 * dialog cancels the lookup and removes the dialog, so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						if (currentInfoTask != null)
						{
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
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
	 * The share item is shown as an action with its icon, or removed when disabled. The refresh
	 * item stays only when refreshNeeded is set, and a spinner requested earlier starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding is left to onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (currentInfoTask != null)
		{
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so super also sees them. The repeat items need a
	 * playlist and otherwise fall through to super as well.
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
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio100895");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text is the service's now-playing text, plus the URI when the current item is
			// remote. Without a loaded track it describes the playlist's current item, and with
			// neither it is the listening_to string with the app name.
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlaying);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					shareText = describeItem(playlist.getCurrentItem());
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
						: shareText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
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
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of title, artist, album, year, stream status and description is
	 * shown or hidden from its field. For the progress dialog, it starts the lookup for
	 * pendingItem, or removes the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the view has not been laid out yet. It
							// is only reached when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// There are three lookups. Live streams ask for stream status unless their URI equals
			// lastBadHtml, assets read the file through AssetInfoTask, and everything else reads
			// metadata from the URI. Each result comes back through the listener objects created
			// here.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isHtmlChanged(item.uri))
					{
						pendingItem = item;
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new Audio100895StreamResultListener(this, item));
						currentInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoListener listener = new Audio100895TrackMetadataListener(this, item);
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					currentInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the lookup state and posts the
						// show-info runnable instead.
						e.printStackTrace();
						currentInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio100895ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				currentInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// With nothing to look up, the dialog is removed once this preparation has finished.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry for the current shuffle and repeat modes before the menu shows; any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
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
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode)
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission, and a grant sets the sound for the
	 * stored track index. Other codes go to super. The pending request is dropped in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * Returning to the screen refreshes an expandable playlist. An EXPANDED status expands it
	 * again, and a SAVED one reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio100895_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, lookup and refresh state that onCreate reads back, under the same keys.
	 * The scroll position is saved only while the info dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once; bindRequested prevents a second bind before the connection
	 * arrives. It also binds the cache service, registers the three local receivers and refreshes
	 * the controls. onStop undoes each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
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
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless a load is still running, cancels the cache sync, unbinds
	 * both services and unregisters the receivers. It then clears the cached views so they are
	 * looked up again after a restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio100895_PlaylistManager.isLoading(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A background of -1 leaves the control bar color unchanged. textColor goes to
	 * applyThemeColors, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with the stored modes, NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean adoptPlaylist = true;
			if ("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// The service keeps its own playlist when there is no service, or when its
				// playlist does not match the one shown before this load.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					adoptPlaylist = false;
				// The modes are read before playlist is replaced, so any fallback inside them sees
				// the previous list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio100895_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					savePlaylist();
					// adoptPlaylist is false whenever audioService is null, so the service is
					// non-null here.
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					traceStateChanges();
					updateControls();
					traceSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
					traceCache();
				}
				return;
			}
			if ("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					adoptPlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio100895_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					if (adoptPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					traceCache();
				}
				stopRefreshProgress();
				return;
			}
			// SAVED and ERROR are different strings, so this test reduces to the ERROR action.
			if (!"com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.seltatix.indiafmradios.Audio100895.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// A status that is not a PlaylistStatus name makes valueOf throw.
					switch (PlaylistStatus.valueOf(status))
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			traceCache();
		}
	}

	/**
	 * Updates the player UI from service broadcasts, but only while the service plays this
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
				intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				// STATE must name a PlaybackState constant; valueOf throws on any other value,
				// including null.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopped leaves no_track in place but blanks any other title.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;
					case Playing:
						traceStateChanges();
						updateControls();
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
				// Row states follow playback, so the whole list redraws after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position arrives in the SEEK_POSITION extra, 0 when it is missing.
					int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(formatTime(position));
					return;
				}
				traceSeekBar();
				return;
			}
			if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				traceNowPlaying();
				String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// A non-empty text that arrives after playback stopped blanks the title unless
					// the title already reads no_track; an empty or missing text shows no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setStatusText(text);
				return;
			}
			if (!"com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)
					&& "com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground and onPostExecute dereference it
		 * without a check.
		 */
		Audio100895 activity;

		/**
		 * For each track with a cache entry, it makes the downloaded flag agree with the file on
		 * storage. A flagged entry whose file is gone loses the flag; an unflagged entry in
		 * DOWNLOADED gets the flag if the file exists, or is reset to NONE. With a service, queued
		 * entries are requested when online, PLAYING or STREAMING entries of other tracks become
		 * STOPPED, and the playing track gets PLAYING, STREAMING or PAUSED. It returns whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageReadable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different playlist, the current item is
					// AudioItem.empty(), and isCurrent being false keeps the playing-track step
					// from running.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so a cancel from onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (!(storageReadable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if (track.isCacheable() && !track.type.isLiveStream())
										activity.audioCacheService.requestDownload(track.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !isCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrent && isCurrentTrack)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// When the service is neither playing nor paused, the track's
									// status is left as it is.
									if (!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only for a run that was not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
