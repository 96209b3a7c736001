/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it action intents, with a second
 * binding to AudioCacheService for cached copies. Activity and service may share one Playlist
 * object, and most controls check isServicePlaylist so they drive the service only when it plays
 * this list. Receivers registered in onStart and removed in onStop carry service state and
 * Audio100911_PlaylistManager results back to the views. Track details come from a background task
 * that starts when the progress dialog is prepared.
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
import android.graphics.Color;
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

import com.seltatix.indiafmradios.AudioService.PlaybackState;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 *  Audio player activity.
 */
public class Audio100911 extends AndromoActivity
								implements View.OnClickListener,
											PlaylistAdapter.ItemClickListener,
										    PlaylistAdapter.ContextMenuListener {
	// Activity Helper
	private static boolean initialized = true;
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	
	// Analytics category and strings
	private static final String ANALYTICS_CATEGORY_AUDIO = "Audio";
	
	// Extras for creating/retaining
	private boolean retaining;
	/**
	 * autoPlayPending asks for the first row to start once both the playlist and the service are
	 * ready; autoPlayTrack, when 0 or more, names a specific row and takes precedence. Whichever
	 * of onServiceConnected or refreshAdapter first sees both ready consumes and clears them, so
	 * the start is attempted once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the refresh spinner should run but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu replays it, and it is saved in the instance state so a recreation keeps
	 * it.
	 */
	private boolean startProgressPending; 
	private int autoPlayTrack = -1;

	/**
	 * Last toolbar swatch color from onToolbarSwatchReady, used as the background of the player
	 * controls.
	 */
	private int toolbarColor;
	
	// Info for getting track info
	AudioItem pendingItem;
	/**
	 * pendingItem is the track whose details are being looked up and pendingTask the lookup
	 * running for it; both are null when no lookup is active. Canceling the progress dialog or
	 * destroying the activity cancels the task.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isDifferentFromLastHtml before a live-stream lookup, where a match skips the
	 * fetch; it is kept across recreation in the bundle, and volatile makes a write from another
	 * thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	
	// String resource id of the app name used in shared text
	int appNameId = -1;
	
	// Child views
	protected RecyclerView recyclerView;
	/**
	 * Refresh item whose action view shows expansion progress; null until onCreateOptionsMenu
	 * finds it, and set back to null when the refresh action is not wanted.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Its first fully visible row is saved on pause and scrolled back to whenever the adapter is
	 * refreshed.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Playlist
	private Playlist playlist;
	/**
	 * True when the track resources need Audio100911_PlaylistManager to load or expand the list in
	 * the background instead of building it at once; it decides saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; restored from the bundle and otherwise set from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	
	// For requesting permissions
	private static final int WRITE_TO_STORAGE_RINGTONE = 1;
	/**
	 * These three codes are passed as the permission request code, so onRequestPermissionsResult
	 * can tell which sound type to set once storage access is granted.
	 */
	private static final int WRITE_TO_STORAGE_NOTIFICATION = 2;
	private static final int WRITE_TO_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the saved sound
	 * request when a result with this code comes back.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;
	
	/**
	 * The sound request waiting on a permission step: the storage code 1 to 3 and the playlist
	 * position. -1 in either means none is pending, and both return to -1 once the request is
	 * granted, refused or canceled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	
	// Player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// Status text
	private String statusText;
	
	// Dialogs
	boolean showingTrackInfo;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Text for the track info dialog, written by fillTrackInfo, read by onPrepareDialog and saved
	 * in the instance state so the dialog can be rebuilt after recreation; trackInfoScrollY is the
	 * saved scroll offset of its content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	
	/**
	 * One Toast created on first use and reused by showToast, so each message updates the same
	 * toast instead of creating a new one.
	 */
	private Toast toast = null;
	
	// Colors
	private int highlightColor = Color.WHITE & 0xdfffffff;
	/**
	 * Color.WHITE is 0xffffffff, so the mask keeps white with alpha 0xdf, 223 of 255.
	 * applyThemeColors replaces both values from the toolbar theme or from the swatch text color.
	 */
	private int tintColor = Color.WHITE & 0xdfffffff;
	
	// Context menu options
	private boolean ringtoneAllowed = false;
	/**
	 * Gates for the context menu entries: onCreateItemContextMenu adds an entry only when its flag
	 * is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is pinned to the toolbar with its icon; when false it is removed
	 * from the options menu.
	 */
	private boolean shareMenuEnabled = true;
	
	// Display rotation
	private int rotation = -1;
	
	// Audio service binding
	private boolean serviceBound = false;
	/**
	 * serviceBound is true from onServiceConnected until unbinding; bindRequested stops onStart
	 * from binding again while an earlier bind has not connected. onStop clears both after
	 * unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Direct reference to the bound service taken from the binder; null before connection and
	 * after onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	
	/**
	 * On connection the service's own playlist decides the setup: an empty one receives this
	 * activity's list, a matching one replaces the local reference so both sides share one object,
	 * and a different one is left playing. Pending auto-play is honored only when the service is
	 * stopped or paused on another list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		// Called when the connection to the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) { 
	    	// Get service 
	        ServiceBinder binder = (ServiceBinder)service;
	        // The code below checks audioService for null before each use, so a reference that
	        // yields null leaves the service untouched.
	        audioService = (AudioService)binder.serviceRef.get();
	        serviceBound = true;
	        
	        // Hook up controls to service
	        
	        // Seekbar
			updateControls();
			// When the service is already paused on this list, the elapsed time starts blinking
			// just as it would after a Paused broadcast.
			if (audioService != null && isServicePlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					startBlinking();
				}   		
			}

	        // Attach playlist to audio service
	        if (playlist != null && audioService != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				
				// An empty service playlist takes this one; startIndex is reset to 0 and
				// play-on-start turned off, the same pair set wherever this class hands the
				// service a playlist.
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				    audioService.setPlayOnStart(false);
					
				} else if (playlist.matches(currentServicePlaylist)) {
					// Adopting the service's instance means index and player state changes made by
					// the service show in this activity's list, and the adapter is switched to
					// that same object.
					playlist = currentServicePlaylist;
					audioService.startIndex = 0;
				    audioService.setPlayOnStart(false);
				    
				    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				    if (adapter != null) {
				    	adapter.setPlaylist(currentServicePlaylist);
				    }
				}

		        // Example: a service paused on this list gives false, so returning to the screen
		        // does not restart it; a service paused on another list, or stopped, gives true.
		        boolean canAutoPlay = audioService.isStopped() ||
		        		(audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
		        // An explicit row from the launching intent wins over the default first row; both
		        // flags are cleared even when playback is not started, so refreshAdapter will not
		        // try again.
		        if (autoPlayTrack >= 0) {
		        	if (canAutoPlay) {
		        		playTrack(autoPlayTrack);
		        	}
		        	
		        	autoPlayTrack = -1;
		        	autoPlayPending = false;
		        	
		        } else if (autoPlayPending) {
		        	// Start playing the playlist from the first row
		        	if (canAutoPlay) {
		        		playTrack(0);
		        	}
		        	autoPlayPending = false;
		        }
			}
	        
	        // Show/hide shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
	    }
	    
	    // Called when the connection to the service is lost
	    public void onServiceDisconnected(ComponentName className) {
	    	// Only the flag is cleared; audioService keeps its reference until onDestroy.
	    	serviceBound = false;
	    }
	};

	// Audio cache binding
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private LoadTask activeTask;
	private CacheSyncTask syncTask;
	
	/**
	 * Once bound, the cache service is given audio_cache.dat as its current file name and asked to
	 * load and merge Audio100911_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		// Called when the connection to the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) { 
	    	// Get service 
	        ServiceBinder binder = (ServiceBinder)service;
	        cacheService = (AudioCacheService)binder.serviceRef.get();
	        cacheBound = true;
	        
	        // Set cache files
	        cacheService.setCurrentFilename("audio_cache.dat");
	        cacheService.loadAndMerge("Audio100911_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing activeTask together with the flag leaves no task tied to the lost
			// connection.
			cacheBound = false;
			activeTask = null;
		}
	};

	// Receiver for service broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver; 
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * All three receivers are registered with this local manager in onStart and unregistered in
	 * onStop, so they receive only in-app broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Controls
	private ImageButton playButton;
	/**
	 * Play and pause occupy the same slot; updatePlayPauseButtons shows exactly one of them.
	 */
	private ImageButton pauseButton;
	
	private SeekBar seekBar;
	/**
	 * Views looked up lazily by the set...Text helpers; onStop and playTrack null titleView and
	 * onStop nulls seekBar so the next update finds them again.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
		
	// Blinking for pause
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; titleBlinking records
	 * which way the next tick goes, and stopBlinking forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
	        	titleBlinking = !titleBlinking;
			}
		}
	});
	
	private boolean titleBlinking = false;
	
	/**
	 * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
	 * ignored before anything is sent.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) { return; }
		
	    playTrack(position);	  

	    getAnalyticsEvent();
	    getActivityTitleForAnalytics();
	    // Logs a Play event in the Audio category after the play request has been handed to the
	    // service.
	    Analytics.logEvent(ANALYTICS_CATEGORY_AUDIO, "Play", "Audio100911");                
	}
	
	/**
	 * Each entry uses its group id as the action and the row position as its item id, which is how
	 * onContextItemSelected recovers the position. An invalid position or missing playlist builds
	 * no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
	    
		AudioItem audioItem = playlist.getItem(position);
	    if (audioItem != null) {
	    	menu.setHeaderTitle(audioItem.title);
		    // Track info
		    menu.add(6, position, 0, R.string.audio_context_menu_track_info);	    		    	
	    } else {
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    
	    // The ringtone entry also needs telephony; hasPhone reports false on devices whose phone
	    // type is NONE.
	    if (ringtoneAllowed && hasPhone()) {
		    // Ringtone
		    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    
	    if (notificationAllowed) {
		    // Notification
		    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }

	    if (alarmAllowed) {
		    // Alarm
		    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }

	    if (shareAllowed) {
		    menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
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
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio100911_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_CATEGORY_AUDIO;
	}
	
	@Override
	protected boolean isParentReachable() { 
		return parentHelper.isReachable(this, "material"); 
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    /**
     * Coming back from the write-settings screen, a granted permission resumes the saved sound
     * request through saveToStorage; otherwise the pending request is dropped. Every request code
     * still reaches the superclass.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
	    	if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					saveToStorage(pendingRequestCode, pendingItemId);
				}    	    		
	    	} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
	    	}
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons: play and the transport actions go to the service as explicit
     * intents carrying the service's own action strings, while shuffle and repeat change modes
     * through setShuffleMode and setRepeatMode, which also persist them.
     */
    @Override
    public void onClick(View v) {
		if (v != null) {
	    	int id = v.getId();
	    	
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service first, then asks it to play
					// the list's current index, or row 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", 
												(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
		    	    getAnalyticsEvent();
		    	    getActivityTitleForAnalytics();
		    	    Analytics.logEvent(ANALYTICS_CATEGORY_AUDIO, "Play", "Audio100911");   		    	    
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, 
														audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, 
														audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this list, previous and next only move the local
				// cursor and redraw rows; nothing starts playing.
				if (isServicePlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, 
														audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, 
														audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}				
			} else if (id == R.id.indicator_shuffle) {
				// Toggle mode
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}				
			} else if (id == R.id.indicator_repeat) {
				// Toggle mode
				RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap,
				// toasting the new state each time.
				switch(mode) {
					case OFF:
						// Change to Repeat One
						setRepeatMode(RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;					
					case ONE_TRACK:
						// Change to Repeat All
						setRepeatMode(RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;						
					case ALL_TRACKS:
						// Change to Repeat Off
						setRepeatMode(RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}				
			}
		}
	}

	/**
	 * The item id carries the playlist position and the group id the action, matching how
	 * onCreateItemContextMenu builds entries; id -1 and unknown groups go to the superclass.
	 * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 handle caching,
	 * playback and position actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int position = item.getItemId();

		// Skip out if position is for some other group's menu item
		if (position == -1) { return super.onContextItemSelected(item); }

	    switch(item.getGroupId()) {
	    	case 1:
	    		// Ringtone
			    if (ringtoneAllowed) {
			    	// Setting a system sound needs the write-settings permission first; without it
			    	// the request is saved, the user is sent to the settings screen, and
			    	// onActivityResult picks it back up.
			    	if (canWriteSettings()) {
						saveToStorage(WRITE_TO_STORAGE_RINGTONE, position);
			    	
					} else {
						requestWriteSettingsPermission(WRITE_TO_STORAGE_RINGTONE, position);
					}
			    }
	    		break;	    		
	    	case 2:
	    		// Notification
			    if (notificationAllowed) {
			    	if (canWriteSettings()) {
						saveToStorage(WRITE_TO_STORAGE_NOTIFICATION, position);
			    	
					} else {
						requestWriteSettingsPermission(WRITE_TO_STORAGE_NOTIFICATION, position);
					}
			    }
	    		break;	    		
	    	case 3:
	    		// Alarm
			    if (alarmAllowed) {
			    	if (canWriteSettings()) {
						saveToStorage(WRITE_TO_STORAGE_ALARM, position);
			    	
					} else {
						requestWriteSettingsPermission(WRITE_TO_STORAGE_ALARM, position);
					}
				}
	    		break;	    		
	    	case 4:
	    		// Share
			    if (shareAllowed) {
			        // Get selected items
			        String shareText = "";			    	
			    	Intent intent = null;
				    if (this.playlist == null) {
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	
				    } else {
					    AudioItem audioItem = this.playlist.getItem(position);
					    if (audioItem != null) {		    	
						    shareText = buildNowPlayingText(audioItem);
						    // An empty share text falls back to the listening_to string with the
						    // app name looked up through appNameId.
						    if (shareText.length() == 0) {
						    	shareText = getString(R.string.listening_to, 
									AppInfo.getAppName(this, this.appNameId));
						    }
					    	
						    intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, shareText);
					    } else {
					        Toast.makeText(this, R.string.error_could_not_get_selected_item, 
					        				Toast.LENGTH_LONG).show();
					    }
				    }
				    
				    if (intent != null) {
				    	startActivity(intent);
				    }
			    }
	    		break;	    		
	    	case 6:
	    		// Track info
			    if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null) {					    	
				    	// The item is parked in pendingItem; showing the progress dialog triggers
				    	// onPrepareDialog, which starts the lookup for it.
				    	pendingItem = audioItem;
				    	
				    	// Show progress dialog
				    	showDialog(Audio100911.DIALOG_PROGRESS);
				    }
			    }
	    		break;	    		
	    	case 11:
	    		// Cache and play
		    	if (this.playlist != null) {
		    		AudioItem audioItem = this.playlist.getItem(position);
		    		
		    		// Cache and play accepts only cacheable, non-live items. The play intent for
		    		// this row is wrapped in a PendingIntent and handed to the cache service with
		    		// the download request; it names the track index, playlist id, manager prefix
		    		// and title, and carries a second PendingIntent that loads the saved playlist
		    		// file.
		    		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				    	final int requestCode = IdGenerator.next();
		    			final Playlist currentPlaylist = this.playlist;
		    			final String autoPlayTitle = audioItem.title;
		    			
						final Intent current = new Intent("com.seltatix.indiafmradios.audio.action.PLAY",
															null, this, AudioService.class);
		    			current.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
		    			current.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
		    			
		    			if (currentPlaylist != null) {
							current.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id);
		    			}

						current.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", 
						    			Audio100911_PlaylistManager.getPrefix());
		    			
    		    		if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
    			    		current.putExtra("com.seltatix.indiafmradios.extra.TITLE", autoPlayTitle);
    		    		}

		    			// Playlist load intent for the pending autoplay
		    			final Intent getDetails = 
		    					Audio100911_PlaylistManager.createLoadIntent(this, "Audio100911_playlist.json");			    	
		    			current.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", 
		    								PendingIntent.getService(this, 
		    											IdGenerator.next(), getDetails, 0));

		    			// For pending autoplay
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, current, 0);
		    		    if (pendingIntent != null) {
		    		    	// With the cache service bound, download is called directly; otherwise
		    		    	// the same request goes out as a DOWNLOAD intent that starts the
		    		    	// service, carrying the uri, the autoplay flag and the PendingIntent.
		    		    	if (cacheService != null) {		    		    	
		    		    		cacheService.download(audioItem.uri, false, true, pendingIntent);
		    		    	} else {
						    	Intent serviceIntent = 
					        			new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", 
					        						null, getApplicationContext(), 
					        						AudioCacheService.class);						        	
						    	serviceIntent.putExtra(
						    		"com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
						    	serviceIntent.putExtra(
						    		"com.seltatix.indiafmradios.extra.AUTOPLAY", true);
						    	serviceIntent.putExtra(
						    			"com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT",
						    			pendingIntent);
						    	startService(serviceIntent);				    		    	
		    		    	}
		    		    	
		    	    	    getAnalyticsEvent();
		    	    	    getActivityTitleForAnalytics();
		    	    	    Analytics.logEvent(ANALYTICS_CATEGORY_AUDIO, "Play", "Audio100911");
		    		    } else {
		    		        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
		    		        				Toast.LENGTH_LONG).show();
		    		    }
		    		}
			    }
	    		break;	    		
	    	case 12:
	    		// Cache without playing
			    if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
	    	    		// Cache only: a download request with no autoplay, sent directly when the
	    	    		// service is bound or as a DOWNLOAD intent with AUTOPLAY false when it is
	    	    		// not.
	    	    		if (cacheService == null) {
				    		// Start cacheService
				        	Intent serviceIntent = 
				        			new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", 
				        						null, getApplicationContext(), 
				        						AudioCacheService.class);						        	
					    	serviceIntent.putExtra(
					    		"com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
					    	serviceIntent.putExtra(
					    		"com.seltatix.indiafmradios.extra.AUTOPLAY", false);
					    	startService(serviceIntent);	    	    			    		
				        } else {
				        	cacheService.requestDownload(audioItem.uri);
				        }
				    }
			    }
	    		break;	    		
	    	case 13:
	    		// Uncache
			    if (this.playlist != null && cacheService != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null) {
			        	cacheService.deleteCached(audioItem.uri);				    		
				    }
			    }
	    		break;	    		
	    	case 14:
	    		// Play from selected position
		    	playTrack(position);
		    	
	    	    getAnalyticsEvent();
	    	    getActivityTitleForAnalytics();
	    	    Analytics.logEvent(ANALYTICS_CATEGORY_AUDIO, "Play", "Audio100911");
	    		break;	    		
	    	case 15:
	    		// Play from selected position
		    	playTrack(position);
		    	
	    	    getAnalyticsEvent();
	    	    getActivityTitleForAnalytics();
	    	    Analytics.logEvent(ANALYTICS_CATEGORY_AUDIO, "Play", "Audio100911");
	    		break;	    		
	    	// Pause and stop from the menu apply only when the service is playing this list and
	    	// the chosen row is its current track; on any other row they do nothing.
	    	case 16:
	    		// Goto pause
			    if (audioService != null && this.playlist != null && 
			    	this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
			    	audioService.startIndex = 0;
			    	audioService.setPlayOnStart(false);

				    // Pause track
				    Intent intent = new Intent(audioService.getPauseAction(), null, 
				    			this, audioService.getClass());
				    startService(intent);	    								
			    }
	    		break;	    		
	    	case 17:
	    		// Goto stop
			    if (audioService != null && this.playlist != null && 
			    	this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
			    	audioService.startIndex = 0;
			    	audioService.setPlayOnStart(false);

				    // Stop track
				    Intent intent = new Intent(audioService.getStopAction(), null, 
				    			this, audioService.getClass());
				    startService(intent);	    								
			    }
	    		break;	    		
	    	case 18:
	    		// Reset position
			    if (audioService != null && this.playlist != null) {
			    	// Reset position: for the current track of a service playing this list, seek
			    	// to 0 and clear its stored progress; for other rows only the cached progress
			    	// is cleared, and only if the cache service is bound. Rows are redrawn only
			    	// when something changed.
			    	boolean changed = false;
			    	if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
				    	audioService.startIndex = 0;
				    	audioService.setPlayOnStart(false);

				    	audioService.seekTo(0);		// seek to 0
				    	
				    	if (cacheService != null) {
				    		cacheService.setItemProgress(this.playlist.getUri(position), 0);
				    	}
	    	    		changed = true;
	    	    		
				    } else if (cacheService != null) {
			    		cacheService.setItemProgress(this.playlist.getUri(position), 0);
			    		changed = true;
				    }

	    	    	if (changed) {
		    	    	RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
		    	    	if (adapter != null) { adapter.notifyDataSetChanged(); }	    		
	    	    	}
			    }
	    		break;	    		
	    	case 19:
	    		// Delete cached file
			    if (this.playlist != null) {
				    AudioItem audioItem = this.playlist.getItem(position);
				    if (audioItem != null) {
	    	    		if (cacheService == null) {
			    			// Start cacheService
				    		Intent serviceIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", 
		        						null, getApplicationContext(), 
		        						AudioCacheService.class);
				        	serviceIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioItem.uri);
					    	startService(serviceIntent);	    			    		
				        } else {
				        	cacheService.deleteCached(audioItem.uri);
				        }
				    }
			    }
	    		break;	    		
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	    
	    // Every handled group reports true, even when its guards skipped the action.
	    return true;
	}

	/**
	 * Sets up the views and buttons, restores dialog and menu state from the bundle, decides how
	 * the playlist is obtained and colors the controls. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		        
		
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	
        setToolbarTitle(R.string.Audio100911_activity_title);
		
		// Check if playlist control layout needs inflating
		ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
		if (layoutStub != null) {
			// Inflate the playlist layout
			layoutStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated root has in its own layout instead of replacing it
			// with another id.
			layoutStub.setInflatedId(View.NO_ID);
	    	View playlistLayoutView = layoutStub.inflate();
	    	
	    	if (playlistLayoutView == null) {
	    		// Layout could not be inflated; hide stub
	    		layoutStub.setVisibility(View.GONE);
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

		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		
		ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that content changes do not alter its own size, so it can skip a full
		// relayout on each change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this); 
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the app name id has not been looked up yet.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Check for saved data to restore
		boolean retainingTrackInfo = false;
		// Keys must match those written in onSaveInstanceState; a restored pendingItem marks a
		// track info lookup that was in progress, which also changes the playlist age limit below.
		if (savedInstanceState != null) {
			// Retrieve data
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// Track stream metadata downloading info
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				retainingTrackInfo = true;
			}
			
			// Track info dialog details
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");			
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	// A restored status text is shown right away, before the service connects.
	        	setTrackTitle(statusText);
	        }		
			
			// Action bar items
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
	    Intent intent = getIntent();
	    boolean fromNotification = false;
	    if (intent != null) {
	    	// The intent's AutoPlayTrack is read only on a fresh start, so a recreation does not
	    	// replay it.
	    	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	    	
	    	fromNotification = intent.getBooleanExtra("fromNotification", false);
	    }
	    
	    // Auto-play of the first row is wanted on a fresh start unless the screen was opened from
	    // the notification.
	    autoPlayPending = (savedInstanceState == null && !fromNotification);
	
		// When the manager is not already loading or expanding, this creation decides: an
		// expandable list is loaded from its saved file, and otherwise the full list is built at
		// once from the resource arrays.
		if (!Audio100911_PlaylistManager.isLoadingOrExpanding(this)) {
		    // Check if full playlist is needed at startup
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio100911_track_types,
						R.array.Audio100911_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// With track info showing or being fetched, a max age of 0 is passed instead of
				// the usual limit of 86400000 = 24 × 60 × 60 × 1000 ms.
				if (!(showingTrackInfo || retainingTrackInfo)) {
					// Accept a saved playlist up to one day old
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0);
				}
				
			} else {
				// Load full playlist now
				
				// Create playlist expander and use it to create playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				// The builder gets the id, load mode, current shuffle and repeat modes and this
				// class name before build; expandPlaylist sets the same id and settings.
				playlistExpander.id = "Audio100911/playlist_32";
				playlistExpander = playlistExpander.addTracks(this, 
						R.array.Audio100911_track_files, 
						R.array.Audio100911_track_titles,
						R.array.Audio100911_track_descriptions, 
						R.array.Audio100911_track_types);
				
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				
				this.playlist = playlistExpander.build();
				
				// Attach playlist to adapter
		    	refreshAdapter();
			}
			
		} else {
		    // Check if full playlist is needed at startup
			if (savedInstanceState == null) {
				// A busy manager means a load or expansion started earlier is still running and
				// its broadcast will deliver the playlist, so here only the flags are set, and the
				// spinner is shown if it is expanding.
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio100911_track_types,
							R.array.Audio100911_track_files);
				
				needRefreshAction = playlistExpandable;
			}

			if (Audio100911_PlaylistManager.isExpanding(this)) {
		    	showRefreshAction();
			}
		}
		
	    // Set Volume Control Stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
        //  Init ad banner
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Check display rotation
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
            
        // Set initial colors
    	applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);		
	}
	
	// The split-out track info helpers (Audio100911TrackMetadataListener,
	// Audio100911ShowTrackInfoRunnable) call these three steps by the names they give them.

	// Ends the lookup.
	void setFullScreenTrackDisplay() {
		// Clearing both lets a later track info request start fresh and keeps onSaveInstanceState
		// from storing the finished item.
		pendingTask = null;
		pendingItem = null;
	}

	// The filled dialog starts at its top.
	void hideVideo() {
		trackInfoScrollY = 0;
	}

	// Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
	void open_current_audio_file() {
	}

	/**
	 * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they
	 * are shown. Both OK and cancel on the track info dialog clear showingTrackInfo so it is not
	 * refilled or saved as showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
		        LayoutInflater factory = LayoutInflater.from(this);
		        trackInfoView = factory.inflate(R.layout.audio_track_info,null);
		
		        dialog = new android.support.v7.app.AlertDialog.Builder(this)
		                    .setTitle(R.string.track_info_dialog_title)
		                    .setView(trackInfoView)
		                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        	showingTrackInfo = false;
		                        }
		                    })
		                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                        public void onCancel(DialogInterface dialog) {
		                        	showingTrackInfo = false;
		                        }
		                    })
		                    .create();
		        break;
		        
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
		         // Canceling the progress dialog cancels the running lookup and removes the
		         // dialog, so the next request creates a new one; with no task running the dialog
		         // just closes.
		         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                    if (pendingTask != null) {
		                    	pendingTask.cancel(true);
		                    	pendingTask = null;
		                    	pendingItem = null;
		                    	
		                    	removeDialog(DIALOG_PROGRESS);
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
	 * The refresh item stays only when needRefreshAction is set; a spinner requested before the
	 * menu existed, recorded in startProgressPending, is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    if (shareMenuEnabled) {
		    MenuItem item = menu.findItem(R.id.share);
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
	    
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressPending) {
		    	showRefreshAction();
		    }   	
	    } else {
	    	refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }
    
		return super.onCreateOptionsMenu(inflater, menu, true);
	}	

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Reload the ad banner
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));				
	}
	
	/**
	 * Cancels any running lookup and drops the item and service references before the superclass
	 * tears down.
	 */
	@Override
	public void onDestroy() {
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	
    	pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Refresh saves the scroll row and expands the playlist again in the background; stop goes to
	 * the service; share builds a text; goto_current_track only toasts; the mode items set shuffle
	 * or repeat.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	saveScrollPosition();
	        	
	        	expandPlaylist();

	        	// Track usage analytics
	    	    getAnalyticsEvent();
	    	    getActivityTitleForAnalytics();
	    	    Analytics.logEvent(ANALYTICS_CATEGORY_AUDIO, "Refresh", "Audio100911");

                handled = true;
                break;
                
	        case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);				
				}
				handled = true;
				break;
	        }
	        	
		    case R.id.share: {
		    	String nowPlaying = "";
		    	
		    	// Share text priority: the service's now-playing text if it has a track and the
		    	// text is not the no_track string, plus the uri of a shareable current item;
		    	// otherwise the local list's current item; otherwise the app name. Example: text
		    	// Song with shareable uri U gives the listening_to string for Song, a space, then
		    	// U.
		    	if (audioService != null && audioService.hasTrack()) {
		    		String title = audioService.getNowPlayingText(); 
		    		if (title != null && title.length() > 0 && 
		    			!title.equals(getString(R.string.no_track))) {
		    		    nowPlaying = getString(R.string.listening_to, title);
		    		}
		    		
		    		AudioItem currentItem = audioService.getCurrentItem(); 
		    		if (currentItem != null && currentItem.isShareable()) {
		    			if (nowPlaying.length() > 0) { nowPlaying += " "; }
		    			nowPlaying += currentItem.uri;
		    		}			    		
		    	} else if (this.playlist != null) {
			    	if (playlist.getCurrentIndex() != -1) {
			    		nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			    	}
		    	}
			    
			    if (nowPlaying.length() == 0) {
		    		nowPlaying = getString(R.string.listening_to, 
		    								AppInfo.getAppName(this, this.appNameId));
			    }

		    	Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		    	startActivity(intent);
		    	handled = true;
		        
		    	break;
		    }
		    	
	        case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	
	        	handled = true;
	        	break;
	        	
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	        	break;
	        	
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(ShuffleMode.SHUFFLE, null);
	        	break;
	        	
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
				    
				    handled = true;
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
				    
				    handled = true;
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
				    
				    handled = true;
	        	}
	        	break;
	        	
	        default:
	        	break;
	        	
	    }

	    if (handled) {
	    	return true;
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }	    
	}
	
	/**
	 * Saves the top visible row, the player state and the current index before the activity leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveScrollPosition();
		
		retaining = false;
	}
		
	/**
	 * Runs each time a managed dialog is shown. For track info it copies the saved fields into the
	 * view; for progress it starts the lookup for pendingItem, using StreamInfoTask2 for live
	 * streams, AssetInfoTask for bundled assets and StreamInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		super.onPrepareDialog(dialogID, dialog);	

		if (dialogID == DIALOG_TRACK_INFO) {
			// Skipped while showingTrackInfo is false; showTrackInfo sets it just before showing
			// the dialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				String text;
				
		        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (textView != null) {
		        	if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
		        		text = getString(R.string.track_has_no_title);
		        	} else {
		        		text = trackInfoTitle;
		        	}

		        	textView.setText(text);
		        }
				
		        View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        // Artist, album, year, stream status and description follow one pattern: null or
		        // empty text hides the heading, divider and value together, and non-empty text
		        // shows all three.
		        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
		        	if (labelView != null) { labelView.setVisibility(View.GONE); }
		        	if (lineView != null) { lineView.setVisibility(View.GONE); }
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        	
		        } else {
		        	if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
		        	if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
		        	if (textView != null) { 
		        		textView.setText(trackInfoArtist); 
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        }

		        labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
		        	if (labelView != null) { labelView.setVisibility(View.GONE); }
		        	if (lineView != null) { lineView.setVisibility(View.GONE); }
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        	
		        } else {
		        	if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
		        	if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
		        	if (textView != null) { 
		        		textView.setText(trackInfoAlbum); 
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        }

		        labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear == null || trackInfoYear.length() == 0) {
		        	if (labelView != null) { labelView.setVisibility(View.GONE); }
		        	if (lineView != null) { lineView.setVisibility(View.GONE); }
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        	
		        } else {
		        	if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
		        	if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
		        	if (textView != null) { 
		        		textView.setText(trackInfoYear); 
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        }

		        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
		        	if (labelView != null) { labelView.setVisibility(View.GONE); }
		        	if (lineView != null) { lineView.setVisibility(View.GONE); }
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}
		        	
		        } else {
		        	if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
		        	if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
		        	if (textView != null) { 
		        		textView.setText(trackInfoShoutcast); 
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        }
		        
		        labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
		        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
		        	if (labelView != null) { labelView.setVisibility(View.GONE); }
		        	if (lineView != null) { lineView.setVisibility(View.GONE); }
		        	if (textView != null) {
		        		textView.setVisibility(View.GONE);
		        	}		        	
		        } else {
		        	if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
		        	if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
		        	if (textView != null) { 
		        		textView.setText(trackInfoDescription); 
		        		textView.setVisibility(View.VISIBLE);

		        		final ScrollView scrollView = 
		        			(ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
		        			// Posted so the scroll runs after the new description text has been
		        			// laid out.
		        			scrollView.post(new Runnable() {
		        				public void run() {
		        					scrollView.scrollTo(0, trackInfoScrollY);
		        				}
		        			});
		        		}
		        	}
		        }
			} //showingTrackInfo 
			
			
		} else if (dialogID == DIALOG_PROGRESS) {
			if (pendingItem != null) {
				// Work with a local copy of the pending item
				final AudioItem item = pendingItem;
				
		        // For a live stream, a uri equal to lastBadHtml skips the fetch and shows the
		        // empty info at once.
		        if (item.type.isLiveStream()) {
			        if (isDifferentFromLastHtml(item.uri)) {
			        	pendingItem = item;
				        
			        	// A bad source (codes -3 and -1) is remembered so the next request for
			        	// the same stream is not fetched again.
			        	StreamInfoTask2.ResultListener events = new Audio100911StreamResultListener(this, item);
						
						StreamInfoTask2 task = new StreamInfoTask2(events);
						pendingTask = task;
						task.execute(new String[]{ item.uri });
			        } else {
			        	// HTML was and still is bad; show info now
			        	showTrackInfo(item, TrackInfo.empty());
			        }
		        	
		        } else {
		        	pendingItem = item;
		        	
					TrackInfoListener events = new Audio100911TrackMetadataListener(this, item);

			        if (item.isAsset()) {
			        	AssetInfoTask task = new AssetInfoTask(events);
			    		pendingTask = task;
			    		
			        	try {
							String itemPath = item.uri;
							// Assets are opened relative to the playlist folder when one is set.
							// Example: folder audio and uri a.mp3 open audio/a.mp3.
							String itemRoot = playlist != null ? playlist.folder : null;
													    		
							if (itemRoot != null && !"".equals(itemRoot)) {
								itemPath = itemRoot + "/" + itemPath;
							}
							
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(itemPath) });	    		
			        	} catch (IOException ex) {
			        		// If the asset cannot be opened the lookup is dropped; the dialog
			        		// removal and toast are posted so they run after this prepare call
			        		// returns.
			        		ex.printStackTrace();
				    		pendingTask = null;
				    		pendingItem = null;
	
					    	if (handler != null) {
						    	handler.post(new Runnable() {
						    		public void run() {
						    			removeDialog(DIALOG_PROGRESS);
						    			showToast(getString(R.string.error_could_not_get_selected_item));
						    		}
						    	});
					    	}
			        	}
			        	
			        } else {
				    	StreamInfoTask task = new StreamInfoTask(events);
				        pendingTask = task;
						task.execute(new String[]{ item.uri });
			        }
		        }
		        
			} else {
				// Without a pending item there is nothing to look up, so the progress dialog is
				// closed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
			    			removeDialog(DIALOG_PROGRESS);
			    			showToast(getString(R.string.error_could_not_get_selected_item));
			    		}
			    	});
				}				
			}
		}
	}
	
	/**
	 * Checks the submenu entry matching the current shuffle and repeat mode each time the menu is
	 * shown; any shuffle mode other than SEQUENTIAL marks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			
			if (shuffleModeMenu != null) {
		    	ShuffleMode mode = getShuffleMode();
		    	
				int itemId;
				switch(mode) {
					case SEQUENTIAL: itemId = R.id.shuffle_mode_off; break; 
					
					default: itemId = R.id.shuffle_mode_on; break;
				}
				
				MenuItem modeItem = shuffleModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}				
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			
			if (repeatModeMenu != null) {
		    	RepeatMode mode = getRepeatMode();
		    	
				int itemId;
				switch(mode) {
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break; 
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					
					default: itemId = R.id.repeat_mode_off; break;
				}
				
				MenuItem modeItem = repeatModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}				
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 come from saveToStorage; a grant starts the sound service for the saved
	 * row with the matching RingtoneManager type. Whatever the outcome, the pending request is
	 * cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case WRITE_TO_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;				
			case WRITE_TO_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;				
			case WRITE_TO_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingItemId = -1;		
	}
	
	/**
	 * For an expandable list, the manager's saved status decides what happens on return: EXPANDED
	 * runs the expansion again, SAVED reloads a file up to a day old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.reset();
			
			PlaylistStatus status = Audio100911_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	
    /**
     * Marks this instance as retaining across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retaining = true;
    	
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes the keys read back in onCreate. The scroll offset is read from the live dialog only
	 * when it is showing; otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Add state variables to outState...
		
		if (pendingItem != null) {
			// Put info on output
			outState.putParcelable("GettingTrackInfo", pendingItem);			
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);			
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
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);		
	}
	
	/**
	 * Reads the player type, binds both services, registers the three receivers if they are not
	 * registered yet and refreshes the controls. The START intent with player type 0 is used only
	 * to bind.
	 */
	@Override
	public void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        
		// Establish and bind a connection to the service
		if (!serviceBound && !bindRequested) {
			// bindRequested prevents a second bind while one is pending; onStop resets it after
			// unbinding.
			bindRequested = true;
			
			Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}	
		
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// Set up broadcast receiver to get audio service status updates
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

        if (ringtoneReceiver == null) {
			// Set up broadcast receiver to get ringtone service status updates
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
		
        if (playlistReceiver == null) {
	        // Set up broadcast receiver to get playlist manager service status updates
			IntentFilter plFilter = 
					new IntentFilter("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_LOADED");				    			
			plFilter.addAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.ERROR");
	        plFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();		 
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, plFilter);
	        }
        }
		
        // Update the seekbar
        updateControls();
	}

	/**
	 * Undoes what onStart set up: saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache sync task, unbinds both services, unregisters the
	 * receivers and stops the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Save the playlist for next run
		if (playlistExpandable) {
			if (!Audio100911_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Kill the cache sync task
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Un-bind from the audio service
	    if (serviceBound) {
	    	unbindService(serviceConnection);
	    	serviceBound = false;
	    	bindRequested = false;
	    }

	    if (cacheBound) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    }

	    // Unregister receivers
	    if (audioServiceReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioServiceReceiver);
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

	    // Release references
	    titleView = null;
	    seekBar = null;
	    
	    hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control background unchanged; the text color always goes to
	 * applyThemeColors, where -1 again means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    	// Color the player controls to match
    	if (swatchColor != -1) {
    		toolbarColor = swatchColor;

        	final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
        	if (controlsLayout != null) {    		
    			controlsLayout.setBackgroundColor(toolbarColor);
        	}
    	}	
    	
    	applyThemeColors(textColor);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	// Runner to handle progress updates
	private Runnable progressUpdater = new Runnable() {
	
		// Polls the service position once a second while it is playing and stops rescheduling
		// itself when it is not; a position of -1 shows 0:00.
		public void run() {
	    	if (audioService == null) { return; }
	    	
	    	// Check seek bar
	    	if (seekBar == null) { return; }
	    	
	    	// Check service to see if action is still appropriate
	    	int position = audioService.getPosition();
	    	if (position != -1) {
	    		seekBar.setProgress(position);
	    		setCurrentTimeText(TimeFormatter.format(position));
	    	} else {
	    		seekBar.setProgress(position);
	    		setCurrentTimeText("0:00");
	    	}
			
	    	// Set timer if position is moving
	    	if (audioService.isPlaying()) {		
	    		seekBar.postDelayed(progressUpdater, 1000);	    		
	    	}
	    }
	    
	};

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the
	 * system prompt is shown and the work continues in onRequestPermissionsResult under the same
	 * request code; with it, the sound service starts at once and the pending request is cleared.
	 */
	private void saveToStorage(int requestCode, int itemId) {    				
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		
		int permissionCheckStorage = 
				ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean canWriteToStorage = permissionCheckStorage == PackageManager.PERMISSION_GRANTED;
		if (!canWriteToStorage) {
			// Explain the request first if shouldShowRequestPermissionRationale(String) returns true.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// User has previously denied the storage permission request, so
				// explain why it's needed in order to proceed
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission for writing to storage, using requestCode
								// to track which type of save file was requested; onRequestPermissionsResult()
								// will handle it
								ActivityCompat.requestPermissions(Audio100911.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset pending request code and type
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}								
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Reset pending request code and type
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				// Request the permission (will show permission request dialog), using requestCode
				// to track which type of save file was requested; onRequestPermissionsResult()
				// will handle it
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			
	    } else {
	    	switch(requestCode) {
				case WRITE_TO_STORAGE_RINGTONE: startRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE); break;
				case WRITE_TO_STORAGE_NOTIFICATION: startRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
				case WRITE_TO_STORAGE_ALARM: startRingtoneService(itemId, RingtoneManager.TYPE_ALARM); break;
				default: break;
	    	}
			
			// Reset pending request code and type
			pendingRequestCode = -1;
			pendingItemId = -1;
	    }
	}
	
	// Controller methods
	
	private void savePlaylist() {
		// Save playlist in background thread
		Intent intent = 
				new Intent("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.SAVE", null, 
						this, Audio100911_PlaylistManager.class);
		// The playlist is passed through setCurrentPlaylist rather than in the intent, so it must
		// be assigned before the SAVE intent naming Audio100911_playlist.json starts the service.
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				"Audio100911_playlist.json");

		// Assign the playlist to be saved asynchronously
		Audio100911_PlaylistManager.setCurrentPlaylist(this.playlist);

		// Save the playlist asynchronously
		startService(intent);
	}
	
	/**
	 * Asks the manager service to load Audio100911_playlist.json, accepting a saved copy no older
	 * than the given age; PlaylistManagerReceiver installs the list on PLAYLIST_LOADED and falls
	 * back to expanding on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAgeMilliseconds) {
		// Load playlist in background thread
		Intent intent = 
				new Intent("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.LOAD", null, 
						this, Audio100911_PlaylistManager.class);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME",
				"Audio100911_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						maxCacheAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Hands the manager a playlist built with the same id and settings as onCreate's but no tracks
	 * added, plus the resource ids of the track arrays, and asks it to expand and then save. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = 
				new Intent("com.seltatix.indiafmradios.Audio100911.PlaylistManager.action.EXPAND", null, 
						 this.getApplicationContext(), 
						 Audio100911_PlaylistManager.class);
		
		// Create playlist expander and use it to create playlist
		Playlist.PlaylistExpander currentPlaylistExpander = new Playlist.PlaylistExpander(this);
		currentPlaylistExpander.id = "Audio100911/playlist_32";
				
		currentPlaylistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		currentPlaylistExpander.shuffleMode = getShuffleMode();
		currentPlaylistExpander.repeatMode = getRepeatMode();
		currentPlaylistExpander.ownerClassName = getClass().getName();
		
		Playlist expandedSavePlaylist = currentPlaylistExpander.build();
		Audio100911_PlaylistManager.setCurrentPlaylist(expandedSavePlaylist);
		
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 
						R.array.Audio100911_track_files);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 
						R.array.Audio100911_track_titles);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
						R.array.Audio100911_track_descriptions);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio100911_track_types);
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", 
							"Audio100911_playlist.json");
		intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Expand and save the playlist asynchronously
		startService(intent);		
		 
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll row. If the service is bound, it also runs pending auto-play under the same
	 * rule as onServiceConnected: only when the service is stopped or paused on another list.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) { return; }
		
    	if (recyclerView.getAdapter() == null) {
	    	// Initialize adapter with playlist and listener/delegate
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
									   R.layout.audio_list_row_audio100911));		
    	} else {
    		// Just refresh to the new playlist data
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
    	}
        
        restoreScrollPosition();
    	
        // Check if a track should start playing
        if (playlist == null || audioService == null) { return; }

    	if (autoPlayTrack >= 0) {
    		boolean restorePlaylist = playlist.matches(audioService.getPlaylist());
    		
    		if (audioService.isStopped() || (audioService.isPaused() && !restorePlaylist)) {
    			// Service is stopped, or paused on a different playlist
    			playTrack(autoPlayTrack);
    		}
    		
    		autoPlayTrack = -1;
    		autoPlayPending = false;
    		
    	} else if (autoPlayPending) {
    		boolean restorePlaylist = playlist.matches(audioService.getPlaylist());
    		
    		if (audioService.isStopped() || (audioService.isPaused() && !restorePlaylist)) {
    			// Service is stopped, or paused on a different playlist
    			playTrack(0);
    		}
    		
    		autoPlayPending = false;
    	}
	}
	
	/**
	 * Named preferences file holding the shuffle and repeat modes; the scroll state goes to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);		
	}
	
	/**
	 * The stored preference wins; the playlist, the service and SEQUENTIAL are consulted in that
	 * order only if loading returns null. getRepeatMode follows the same order with OFF last.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = loadShuffleMode();
		if (result == null) {
	    	if (playlist != null) {
	    		result = playlist.shuffleMode;
	    	} else if (audioService != null) {
	    		result = audioService.getShuffleMode();
	    	} else {
	    		result = ShuffleMode.SEQUENTIAL;
	    	}
		}
		
		return result;
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode result = loadRepeatMode();
		if (result == null) {
	    	if (playlist != null) {
	    		result = playlist.repeatMode;
	    	} else if (audioService != null) {
	    		result = audioService.getRepeatMode();
	    	} else {
	    		result = RepeatMode.OFF;
	    	}			
		}
		
		return result;
	}
	
	/**
	 * A missing key yields the SEQUENTIAL name, so the result is null only when preferences is
	 * null; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException. loadRepeatMode works the same with OFF.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode result = null;
		
		SharedPreferences preferences = getPrefs();		
		if (preferences != null) {
			result = ShuffleMode.valueOf(preferences
					.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		return result;
	}
	
	private RepeatMode loadRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences preferences = getPrefs();		
		if (preferences != null) {
			result = RepeatMode.valueOf(preferences
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		return result;
	}
	
	/**
	 * Applies the mode to the local list and the service's list, updates the indicator, persists
	 * it under PLAYLIST_MODE and toasts a non-empty message. The service list is shuffled only
	 * when its order differs from the local one, so a list already shuffled locally is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				
	    		if (mode == ShuffleMode.SHUFFLE) {
	    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
	    				servicePlaylist.shuffle();	    				
	    			}
	    		}
			}
		}
		
    	// Update status
    	updateShuffleIndicator(mode);
    	
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());								
				preferencesEditor.commit();
			}
		}
		
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
	}
	
	/**
	 * Applies the mode to the service and the local list, updates the indicator, persists it under
	 * REPEAT_MODE and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	
    	// Update status
    	updateRepeatIndicator(mode);
    	
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", mode.name());								
				preferencesEditor.commit();
			}
		}
		
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
	}
	
	/**
	 * NO_POSITION, returned when no row is fully visible, is stored as 0; restoreScrollPosition
	 * reads back only listIndex.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
	        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			listPosition = (listPosition != RecyclerView.NO_POSITION) ? listPosition : 0;
			
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);	
            if (preferences != null) {
            	SharedPreferences.Editor preferencesEditor = preferences.edit();
            	if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listPosition);
                    
                    if (playlist != null) {
                    	PlaybackState playerState = playlist.playerState;
                    	
                        preferencesEditor.putString("playerState", playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
	            	
	                preferencesEditor.commit();        		
            	}
            }
		}
	}
	
	/**
	 * Scrolls to the saved row, or row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);	
        if (preferences != null) {	        
		    int listIndex = preferences.getInt("listIndex", 0);
		    
		    if (layoutManager != null) {
		    	layoutManager.scrollToPosition(listIndex);
		    }
        }		
	}
	
	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, so
	 * onPrepareDialog shows the empty info without fetching.
	 */
	private boolean isDifferentFromLastHtml(String id) {
		boolean result = (id != null && 
						  !id.equals(lastBadHtml));
		
		return result;
	}
	
	/**
	 * Moves the local cursor, then hands the whole playlist to the service with a PLAY intent for
	 * that row. The item comes from the adapter, so with no adapter, no item or no service nothing
	 * is sent. If the service is not bound yet, the same intent is used to bind, and the controls
	 * update on connection.
	 */
	private void playTrack(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
							    	
	    if (audioItem != null && audioService != null) {	    	
	    	// Send new playlist and track to service
	    	audioService.setPlaylist(playlist);
	    	audioService.startIndex = 0;
	    	audioService.setPlayOnStart(false);
	    	
	    	Intent intentForCurrentTrack = 
	    			new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			intentForCurrentTrack.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);	    			
	    	startService(intentForCurrentTrack);
	    	
		    // Clear title view reference
	    	titleView = null; 

	    	if (!serviceBound) {
				bindRequested = true;
				
	    		bindService(intentForCurrentTrack, serviceConnection, Context.BIND_AUTO_CREATE);
	    	} else {
	    		updateControls();
	    	}
	    }
	}
	
	/**
	 * Receives the lookup result, possibly from a background callback, and posts the dialog work
	 * to the main thread. The progress dialog is removed before the info dialog is shown, and the
	 * scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Hide the progress dialog
			    	removeDialog(DIALOG_PROGRESS);
			    	
			    	fillTrackInfo(item, trackInfo);
			    	trackInfoScrollY = 0;
			    	
					showingTrackInfo = true;
			    	showDialog(DIALOG_TRACK_INFO);
			    	
			    	isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * A real result puts the song title below the item title and builds the stream status block;
	 * TrackInfo.empty() is compared by reference, so the shared empty instance, like null, leaves
	 * only the item title. Example: title Radio X and song Hello give Radio X, a blank line, then
	 * Hello. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
	        String lineSep = System.getProperty("line.separator");
	        
		    if (trackInfo.getSongTitle().length() > 0 ) {
		    	trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
		    } else {
		    	trackInfoTitle = item.title;
		    }
			        
	    	// status 0 reads as offline and any other value as online; current and unique
	    	// listeners, peak, maximum and bitrate follow, each on its own line.
	    	trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
	                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
	                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
	                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
	                getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
		    // No info or could not read HTML
			trackInfoTitle = item.title;
	    	trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
	    trackInfoAlbum = "";
	    trackInfoYear = "";
	    
	    trackInfoDescription = item.description;				    		      		
	}
	
	/**
	 * statusText is also what is saved in the instance state and compared with no_track elsewhere,
	 * so it is updated even when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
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
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}		
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * Pause is shown only when playing is true and the service plays this list; in every other
	 * case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean handled = playing && isServicePlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (handled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);			
		}

		if (pauseButton != null) {
			if (handled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the dim tint color; SHUFFLE only
	 * recolors the icon with the highlight color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Change the icon/resource
			switch(mode) {
				default:					
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));				
					// Reset the color filter
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					
					break;
					
				case SHUFFLE:
					shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon in the tint color; ONE_TRACK switches to
	 * the repeat-one icon and ALL_TRACKS to the plain icon, both ending in the highlight color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Change the icon/resource
			switch(mode) {
				default:
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));				

					// Reset the color filter
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));				
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					// Set the color
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);					
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for the ringtone type a phone; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void startRingtoneService(int trackId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		
		} else {
	    	// Get the item to set as a ringtone
	    	AudioItem audioItem = 
	    			(playlist.isValidIndex(trackId)) ? playlist.getItem(trackId) : null;
	    	
			if (audioItem == null) {
		        Toast.makeText(this, R.string.error_could_not_get_selected_item,
		        				Toast.LENGTH_LONG).show();
	
			} else if (audioItem.type.isLiveStream()) {
		        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
        				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		        
			} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		        				Toast.LENGTH_LONG).show();
		        
			} else {
		    	// Start service to set this item as the new ringtone
		    	Intent intent = new Intent(this, SetRingtoneService.class);
		    	intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", audioItem);
		    	intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    	intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		    	startService(intent);
			}
		}    					
	}
	
	/**
	 * Adds whichever of album, artist and year are present in parentheses after the title, then
	 * the uri if the item is shareable. Example: title Song, album A, no artist, year 1999 gives
	 * Song (A, 1999). Without a title the uri is used alone; the result is then formatted with
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
	    
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
		    	String name = item.title;
		    	String album = item.album;
		    	String artist = item.artist;
		    	String year = item.year;
		    	
		    	boolean hasAlbum = (album != null && album.length() > 0);
		    	boolean hasArtist = (artist != null && artist.length() > 0);
		    	boolean hasYear = (year != null && year.length() > 0);
		    	
		    	if (hasAlbum || hasArtist || hasYear) {
		    		String nameSuffix = " (";
		    		
		    		if (hasAlbum) {
		    			nameSuffix += album;
		    			
		    			if (hasArtist) {
		    				nameSuffix += ", " + artist;
		            	}

			    		if (hasYear) {
			    			nameSuffix += ", " + year;
			    		}	    				    			
		    			
		    		} else if (hasArtist) {
		    			nameSuffix += artist;
		    			
			    		if (hasYear) {
			    			nameSuffix += ", " + year;
			    		}		    		
			    		
		    		} else if (hasYear) {
		    			nameSuffix += year;	    			
		    		}
		    		
		    		nameSuffix += ")";
			    		    		
			    	name += nameSuffix; 
		    	}
		    	
		    	if (item.isShareable()) {
		        	if (name.length() > 0) { name += " "; }
		        	name += item.uri;
		    	}
		        
		        nowPlaying = name;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
	    }
	    
	    return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Accepts the three RingtoneManager types passed in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: 
				resourceId = R.string.ringtone; 
				break;				
			case RingtoneManager.TYPE_NOTIFICATION: 
				resourceId = R.string.notification_sound; 
				break;
			case RingtoneManager.TYPE_ALARM: 
				resourceId = R.string.alarm_sound; 
				break;				
			default: 
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resourceId);
	}
	
	/**
	 * -1 means take the text color from the toolbar theme if it has one; any other value is used
	 * directly as the highlight color. Play, pause, previous, next and the title and time texts
	 * get the highlight color, while the shuffle and repeat indicators get a secondary tint
	 * derived from it.
	 */
	private void applyThemeColors(int textColor) {
    	if (textColor == -1) {
        	// Apply tint color to player controls
	    	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    		    	
	    	if (toolbarTheme != 0) {
	        	textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
	        	highlightColor = textColor;	    		
	    	}
    	} else {
    		highlightColor = textColor;
    	}
    	
    	tintColor = highlightColor;
    	int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
    		tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), highlightColor);
    	}

		ImageView buttonView = (ImageView)findViewById(R.id.play);		
		if (buttonView != null) {
			// Set tint
			buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonView = (ImageView)findViewById(R.id.pause);		
		if (buttonView != null) {
			// Set tint
			buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);                
		if (textView != null) {
			// Set text color
			textView.setTextColor(highlightColor);
		}                

		textView = (TextView)findViewById(R.id.time_current);                
		if (textView != null) {
			// Set text color
			textView.setTextColor(highlightColor);
		}                
		
		buttonView = (ImageView)findViewById(R.id.prev);		
		if (buttonView != null) {
			// Set tint
			buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonView = (ImageView)findViewById(R.id.next);		
		if (buttonView != null) {
			// Set tint
			buttonView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);                
		if (imageView != null) {
			// Set color
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}                

		imageView = (ImageView)findViewById(R.id.indicator_repeat);                
		if (imageView != null) {
			// Set color
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}                

		textView = (TextView)findViewById(R.id.time_total);                
		if (textView != null) {
			// Set text color
			textView.setTextColor(highlightColor);
		}                
	}
	
	/**
	 * Saves the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package with REQUEST_CHANGE_SETTINGS, and the negative button or a cancel drops the
	 * saved request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
	    
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system settings screen; onActivityResult() will handle the result
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
						startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Reset pending request code and type
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}								
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Reset pending request code and type
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}
	
	/**
	 * Before Build.VERSION_CODES.M there is no runtime check for writing system settings, so true
	 * is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	// Whether the service is playing this activity's playlist
	private boolean isServicePlaylist() {
		// False when either side is missing; matches decides whether the lists correspond, so the
		// service may hold a different object and still count.
		boolean result = audioService != null && playlist != null && 
							playlist.matches(audioService.getPlaylist());
		
		return result;
	}
	
	/**
	 * Phone type NONE gives false; when no TelephonyManager is returned the device is treated as
	 * having a phone.
	 */
	private boolean hasPhone() {
		boolean result = false;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only and every other state give false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean state;
		String status = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			state = true; 
		} else {
			state = false;
		}
		
		return state;
	}
	
	/**
	 * Asks the cache service for the path of a cached file name and checks that it exists on disk;
	 * false when the service is not bound or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0 
				&& new File(cacheService.getCachedPath(path)).exists();
	}
	
	/**
	 * Builds the event name from the category: Audio gives audio_event.
	 */
	private static String getAnalyticsEvent() {
	    return ANALYTICS_CATEGORY_AUDIO.toLowerCase() + "_event";    	
	}
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * in startProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		
    		startProgressPending = false;
    		
    	} else {
    		startProgressPending = true;
    	}
	}
	
    /**
     * Collapses the action view if present and clears any recorded request either way.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
    	startProgressPending = false;
    }
    
    // Attaches the service playlist state to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
    	// If the service holds a different playlist object with matching content, the service's
    	// current track is located in the new list, first by the service's index if it still
    	// points at that item, then by item, then by uri, and becomes the new current index. A
    	// non-matching service list returns early and keeps its own playlist. Otherwise the new
    	// list takes the service's player state and is handed to the service.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.checkState();
    			
    			if (servicePlaylist != newPlaylist) {
    				if (!servicePlaylist.matches(newPlaylist)) {
    					return;
    				}
    				
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1) {
    							index = newPlaylist.indexOfUrl(currentItem.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				
    				if (newPlaylist.isValidIndex(index)) {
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
	 * Off this playlist: controls disabled and reset, title no_track, blinking stopped. On it:
	 * seek bar enabled with the track duration as maximum, time texts from position and duration,
	 * a one-second progress poll started while playing, and a seek listener that seeks only while
	 * this list is still the service's.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);    				
    	
    	if (seekBar != null) {
    		if (audioService == null || !isServicePlaylist()) {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			updatePlayPauseButtons(false);
    			
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));
	    	    stopBlinking();
    		    
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
		    	if (adapter != null) { adapter.notifyDataSetChanged(); }	    		
				
    		} else {
        		seekBar.setEnabled(true);

        		if (audioService.hasTrack()) {
	    			seekBar.setMax(audioService.getDuration());
	    			// The service text replaces the title only when no title view is cached yet or
	    			// the status is missing or still no_track.
	    			if (titleView == null || statusText == null || 
	    				statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle(audioService.getNowPlayingText());
	    			}

	            	int position = audioService.getPosition();
	            	
	    	    	if (position != -1) {
	    	    		seekBar.setProgress(position);
		    			setCurrentTimeText(
		    				TimeFormatter.format(position));
	    	    	} else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
	    	    	} 
	    	    	
	    	    	int duration = audioService.getDuration();
	    	    	
	    	    	setTotalTimeText((duration != -1) ? 
		    				TimeFormatter.format(duration) : "0:00");
	    			
	    	    	// Start progress updates
	    	    	if (audioService.isPlaying()) {		
	    	    		seekBar.postDelayed(progressUpdater, 1000);	    		
	    	    	}	    			
    			} else {
	    			// Reset the seek bar
	    			seekBar.setProgress(0);
    			}

    			// Set up seek bar change listener    			
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Only user drags seek; progress set by the poller or by broadcasts also fires
					// this callback, but with fromUser false, and is ignored.
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Seek to the new position
						if (fromUser && audioService != null) {
							if (isServicePlaylist()) {
								audioService.seekTo(progress);								
							}
							
			    			setCurrentTimeText(
			    				TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar s) {
					}

					public void onStopTrackingTouch(SeekBar s) {
					}
            		
            	});
            	
    			updatePlayPauseButtons(audioService.isPlaying());
    		}
    	}
	}
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Stops only once the time view has been found, and leaves it visible so a pause ending
	 * mid-blink does not hide the time.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
    		blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}	
	
	/**
	 * OK and cancel share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers the back key and touches outside.
	 */
	private void showConfirmDialog(String messageString,
			DialogInterface.OnClickListener buttonClickListener, 
			DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        	.setMessage(messageString)
        	.setPositiveButton(android.R.string.ok, buttonClickListener)
        	.setNegativeButton(android.R.string.cancel, buttonClickListener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
	}
	
	// Ringtone service broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
	    	
	    	if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action)) {

	    	} else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {

	    	}
        }
    }
    
    // Playlist manager service broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED installs the new list with the current modes, syncs it with the service, redraws
         * and saves it; NOT_LOADED falls back to expanding; EXPANDED installs the same way without
         * saving and stops the spinner; ERROR stops the spinner for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compare this playlist to current service playlist
			    boolean serviceMatches = (audioService != null) &&
			    							(audioService.getPlaylist() == null ||
			    							 audioService.getPlaylist().matches(playlist));

		    	// serviceMatches was computed from the old playlist before it is replaced; it is
		    	// true when the service has no list or one matching the old list, and only then is
		    	// the service given the new one below.
		    	RepeatMode repeatMode = getRepeatMode();
		    	ShuffleMode shuffleMode = getShuffleMode();
		    	
				// The loaded list is handed over through getCurrentPlaylist, not through the
				// broadcast intent.
				Playlist newPlaylist = Audio100911_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					// Attach the playlist to the adapter
					refreshAdapter();
					
					// Show shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());		    	
					updateRepeatIndicator(getRepeatMode());		    	
			    	
					// Save the playlist after it has been loaded and updated with the current states for
					// shuffle and repeat
					savePlaylist();    
					
					// Update the service playlist
					if (serviceMatches) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
					}
			        
			        // Update the seekbar
			        updateControls();

					// As in onServiceConnected, a service paused on this list starts the blinking
					// time.
					if (audioService != null) {
						if (isServicePlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
					    		// Start blinking
					    		startBlinking();
				    		}
						}					
					}
				}
				
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	expandPlaylist();
            	
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Compare this playlist to current service playlist
			    boolean serviceMatches = (audioService != null) &&
			    							(audioService.getPlaylist() == null ||
			    							 audioService.getPlaylist().matches(playlist));

		    	RepeatMode repeatMode = getRepeatMode();
		    	ShuffleMode shuffleMode = getShuffleMode();
		    	
				Playlist newPlaylist = Audio100911_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					// Attach the playlist to the adapter
					refreshAdapter();
					
					// Show shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());		    	
					updateRepeatIndicator(getRepeatMode());		    	
			    	
					// Update the service playlist
					if (serviceMatches) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startIndex = 0;
					}
				}
        	
				// Hide the progress indicator
				hideRefreshAction();
				
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Do nothing
            	
            } else if ("com.seltatix.indiafmradios.Audio100911.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String status = 
            			intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
            	if (status != null) {
            		// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
            		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            		
            		switch(playlistStatus) {
            			case ERROR_EXPANDING:
    	            		hideRefreshAction();
    	            		break;
    	            		
    					default: 
    						break;    						
            		}
            	}
            }
        }
    }
    
    // Cache service broadcast receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // Audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this list. State changes drive the
         * buttons, seek bar, title and blinking, then redraw rows so the playing marker moves;
         * position and now-playing changes update the seek bar and title; errors show their
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
	    	
    	    // Don't respond to any broadcasts unless the service is playing this playlist
	    	if (!isServicePlaylist()) { return; }

    		if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
    			String serviceState = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
    			intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

    			// The STATE extra must be a PlaybackState name; a missing extra makes valueOf
    			// throw NullPointerException.
    			switch(PlaybackState.valueOf(serviceState)) {
    				case Preparing:
	    		    	if (audioService != null) {
	        		    	setTrackTitle(audioService.getNowPlayingText());	    		    		
	    		    	}
	    		    	
	    		    	// Reset seek bar progress
	    		    	updatePlayPauseButtons(true);
	    		    	stopBlinking();
	    		    	if (seekBar != null) {
		    		    	seekBar.setProgress(0);	    		
	    		    	}
	    		    	
	    		    	setCurrentTimeText("0:00");
	    				break;
    					
	    			case Stopped:
	    		    	// Reset progress and show the play button
	    				resetSeekBar();
	    		    	updatePlayPauseButtons(false);

			    	    stopBlinking();

	    		    	// Stopping clears a shown title but leaves no_track in place.
	    		    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			    	    	setTrackTitle("");
	    		    	}
	    		    	
	    				break;

    			    case Playing:
	    		    	// Update progress bar maximum and current track
	    		    	updateControls();
    					
	    		    	// Update play button image
	    		    	updatePlayPauseButtons(true);
	    		    	
			    	    stopBlinking();

	    		    	break;
    					
	    			case Paused:
	    		    	// Update play button image
	    		    	updatePlayPauseButtons(false); 
	               		
		    		    // Start blinking time
		            	startBlinking();
	    		    	break;
    					
    				default:
    					break;
    			}
    			
    			// Force list items to update playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }

    		} else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
    			if (seekBar != null) {

	            	int position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);		    		
	    			setCurrentTimeText(
	    				TimeFormatter.format(position));
    			}
    			
    		} else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	    	String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT"); 
    	    	if (text != null && text.length() != 0) {
    	    		// A new title is shown unless the service is stopped while a real title is on
    	    		// screen, in which case the title is cleared; empty or missing text shows
    	    		// no_track.
    	    		if (audioService == null || audioService.getState() != PlaybackState.Stopped ||
    	    			(statusText == null || statusText.equals(getString(R.string.no_track)))) {
	    				setTrackTitle(text);
    	    		} else {
	    				setTrackTitle("");
    	    		}
    	    	} else {
    				setTrackTitle(getString(R.string.no_track));
    	    	}
    				
    		} else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) { 
    			
    		} else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
    			String error = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");

    			if (error != null) {
    				setTrackTitle(error);
    			}
    		}
        }
    }
    
    // Checks the cache state of each playlist item in the background
    final class CacheSyncTask extends AsyncTask {
    	/**
    	 * Background pass that brings each row's cache record in line with the files on disk and
    	 * with playback. activity must be assigned before execute, since every step reads it.
    	 * Returns true when any record changed, and onPostExecute then redraws the rows unless
    	 * canceled.
    	 */
    	Audio100911 activity;
    	
    	@Override
    	protected final Object doInBackground(Object[] params) {
    		Playlist currentPlaylist = activity.playlist;
    		boolean changed = false;
    		
    		if (currentPlaylist != null && activity.cacheService != null) {
    			boolean storageReady = NetworkState.isStorageAvailable();
    			boolean networkReady = NetworkState.isConnected();
    			
    			if (activity.audioService != null) {
    				// Outside the service playlist, AudioItem.empty() is used so that no row counts
    				// as current.
    				boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
    				AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    				int count = activity.playlist.size();
    				
    				// The loop stops early once the task is canceled; onStop cancels it.
    				for (int i = 0; i < count && !isCancelled(); i++) {
    					AudioItem audioItem = activity.playlist.getItem(i);
    					if (audioItem != null) {
    						String uri = audioItem.uri;
    						boolean isCurrent = audioItem.isSameAs(currentItem);
    						
    						if (activity.cacheService.hasItem(uri)) {
    							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
    							// A record flagged downloaded whose file is gone, or while storage
    							// is unavailable, loses its flag; a DOWNLOADED state without the
    							// flag gets the flag back if the file exists and is reset to NONE
    							// if not.
    							if (cacheItem.downloaded) {
    								if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
    									activity.cacheService.setItemFlag(uri, false);
    									changed = true;
    								}
    							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
    									activity.cacheService.setItemFlag(uri, true);
    								} else {
    									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
    								}
    								changed = true;
    							}
    							
    							CacheItem.CacheState state = cacheItem.state;
    							// Queued items are requested again while the network is up; a
    							// PLAYING or STREAMING mark left on a row that is no longer
    							// current becomes STOPPED.
    							if (networkReady && state == CacheItem.CacheState.QUEUED) {
    								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
    									activity.cacheService.requestDownload(audioItem.uri);
    								}
    							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
    									&& (!isServicePlaylist || !isCurrent)) {
    								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
    								changed = true;
    							}
    						}
    						
    						// The current row takes STREAMING or PLAYING from the service, PAUSED
    						// when paused, and is skipped in any other state.
    						if (isServicePlaylist && isCurrent) {
    							CacheItem.CacheState newState;
    							if (activity.audioService.isPlaying()) {
    								if (activity.audioService.isStreaming()) {
    									newState = CacheItem.CacheState.STREAMING;
    								} else {
    									newState = CacheItem.CacheState.PLAYING;
    								}
    							} else {
    								if (!activity.audioService.isPaused()) {
    									continue;
    								}
    								newState = CacheItem.CacheState.PAUSED;
    							}
    							activity.cacheService.setItemStatus(uri, newState);
    							changed = true;
    						}
    					}
    				}
    			} else {
    				// Without the audio service only the downloaded flags are reconciled; playback
    				// states are left alone.
    				int count = activity.playlist.size();
    				
    				for (int i = 0; i < count && !isCancelled(); i++) {
    					AudioItem audioItem = activity.playlist.getItem(i);
    					if (audioItem != null) {
    						String uri = audioItem.uri;
    						if (activity.cacheService.hasItem(uri)) {
    							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
    							if (cacheItem.downloaded) {
    								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
    									continue;
    								}
    								activity.cacheService.setItemFlag(uri, false);
    							} else {
    								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
    									continue;
    								}
    								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
    									activity.cacheService.setItemFlag(uri, true);
    								} else {
    									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
    								}
    							}
    							changed = true;
    						}
    					}
    				}
    			}
    		} else if (activity.playlist != null) {
    			AudioCacheService service = activity.cacheService;
    		}
    		
    		return changed;
    	}
    	
    	@Override
    	protected final void onCancelled() {
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result) {
    		Boolean changed = (Boolean)result;
    		if (!isCancelled() && changed && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
}
