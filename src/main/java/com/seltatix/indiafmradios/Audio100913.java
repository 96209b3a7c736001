/*
 * Drives an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and relays play, pause, seek, shuffle and repeat requests to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. Lists that can be expanded are loaded, expanded and saved by
 * a separate playlist manager service, whose broadcasts swap the new list into the activity, the
 * adapter and the audio service. State flows back from the audio service through local broadcasts
 * and a once-a-second progress runnable, which keep the seek bar, time labels, title and
 * play/pause buttons in step. Connections and receivers are made in onStart and released in
 * onStop. Context-menu actions fetch track or stream details for a dialog, or set a track as a
 * sound after the write-settings and storage permission steps.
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
import android.graphics.drawable.Drawable;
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
import com.seltatix.indiafmradios.Playlist.AdvanceReason;
import com.seltatix.indiafmradios.Playlist.RepeatMode;
import com.seltatix.indiafmradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons, playlist row taps and row context menus, so
 * those user actions all arrive at methods of this class and are routed from here to the bound
 * services or to the playlist.
 */
public class Audio100913 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Static Fields
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;

	// Instance Fields
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Filled in by serviceConnection once the bind completes and cleared in onDestroy, so it is
	 * null between onCreate and the first connection; calls on it are guarded by a null check or
	 * by isCurrentPlaylistPlaying, which requires it to be non-null.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. While it is null, download, download-and-play and delete start
     * AudioCacheService with an intent instead, and cancel-download and reset-progress skip the
     * cache step.
     */
    private AudioCacheService cacheService;
    /**
     * The list the recycler shows and the one isCurrentPlaylistPlaying compares with the service's
     * list; it is replaced by the service's own object when the two match on connect, and by the
     * manager's list after a load or expansion.
     */
    private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop; its loop checks isCancelled between items.
	 */
	private PlaylistCacheTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Mirror of the title text, written only through setTrackTitle; saved and restored across
	 * recreation, and compared with the no_track string to decide whether stopped playback blanks
	 * the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Held only while the options menu keeps its refresh item; showRefreshAction expands its
	 * action view when it exists and otherwise records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private LoadTask loadTask;
    /**
     * True when the resource arrays describe a list the playlist manager must load or expand; it
     * picks the load path in onCreate and enables the reload work in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
	/**
	 * True after a fresh launch that did not come from the notification; the first place that sees
	 * both a list and a connected service starts track 0 if allowed and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * With pendingRequestCode, carries one set-as-sound request (code 1 ringtone, 2 notification,
	 * 3 alarm, plus the track index) across the write-settings screen and the storage permission
	 * prompt; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int pendingRequestCode = -1;
    /**
     * Remembers a refresh-progress request made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open; onPrepareDialog fills that dialog only when it is
     * set, and onCreate then loads an expandable list with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the dialog is refilled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI compared by hasChangedHtml: a live stream whose URI equals it skips the network fetch
     * and shows the item's own data. Volatile, so a write made on another thread is visible to the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched. Set before showDialog(3), which reads it to start the
     * fetch, and cleared when the result arrives, on cancel, on a failed asset open or in
     * onDestroy; saved as a parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Inflated once in onCreateDialog(2) and reused: onPrepareDialog writes into it on every show
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Reused by showToast so a new message replaces the text of the existing toast instead of
     * queuing a second one.
     */
    private Toast toast = null;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if absent; it takes
     * precedence over autoPlayPending and is reset to -1 after the first attempt whether or not
     * playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Set just before bindService and reset in onStop after unbinding, so a second onStart before
     * the connection arrives does not bind again.
     */
    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True while the cache service connection is up; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * These private flags are never reassigned in this class, so among the ringtone, notification,
     * alarm and share actions only share is offered in the context menu and accepted in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Tints for the controls: activeColor for buttons, text and an enabled shuffle or repeat
     * indicator, inactiveColor for a disabled one; applyToolbarColors replaces both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
	/**
	 * Created on the thread that creates the activity, so runnables posted to it from fetch
	 * callbacks run on that thread's loop.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 until onCreate looks it up; passed to AppInfo.getAppName for the fallback share text.
     */
    int appNameId = -1;
    /**
     * Last body color from onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;

    // Toggles the current time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTimeText, so it can still be null
            // when the blinker ticks.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes consecutive ticks alternate between shown and
                // hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position straight from the service instead of waiting for a
            // POSITION_CHANGED broadcast.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself only while the service reports playing, so the loop ends
                    // by itself after pause or stop; updateSeekBarUi posts it again when playback
                    // resumes.
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
                }
            }
        }
    };

	// Activity method overrides

	/**
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Call parent method and get the broadcast manager
    	super.onCreate(savedInstanceState);
 		// Needed before onStart, which registers the three receivers with this manager; onStop
 		// unregisters them from it.
 		localBroadcastManager = LocalBroadcastManager.getInstance(this);
 		
 		// Set title and view
        setToolbarTitle(R.string.Audio100913_activity_title);

        // Look for the music controls view stub and inflate it
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; with the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();
            if (control == null) { stub.setVisibility(View.GONE); }
        }

        // Find music control buttons
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        // Every control button uses this activity as its click listener and onClick tells them
        // apart by view id; a button missing from the layout is skipped.
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // Set up the recycler
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only its contents change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Get the app name id
        if (appNameId == -1) { appNameId = AppInfo.getAppNameId(this); }

        // If we have a saved instance, get track information and status
        boolean asyncWasRunning = false;
        // Restores what the info dialog, a running lookup, the title and the refresh action need,
        // so a configuration change does not lose them; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a lookup was in flight; asyncWasRunning later makes the
            // playlist load use a maximum age of 0.
            if (pendingTrack != null) { asyncWasRunning = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll key is only saved while the dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the old title back on screen before the service connects; setTrackTitle also
            // stores it in statusText again.
            if (statusText != null) { setTrackTitle(statusText); }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent that launched this activity, and, if we have one,
        // get the auto play settings
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Example: a launch from the launcher has no saved state and no fromNotification
            // extra, so autoPlayPending becomes true; a restore after rotation or a launch from
            // the notification leaves it false and does not restart playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Figure out if we should auto-play
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager isn't already loading or expanding, set up the playlist here
        if (Audio100913_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Determine if the playlist can be refreshed
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100913_track_types, R.array.Audio100913_track_files);

            // The maximum cache age depends on whether track information is shown or pending
            boolean refreshAllowed = !showingTrackInfo && !asyncWasRunning;
            // Expandable lists come from the playlist manager service. Example: a fresh launch
            // with no dialog and no pending lookup passes 86400000 ms, 24 hours, as the maximum
            // age; a restore with the info dialog up or a lookup pending passes 0.
            if (playlistExpandable)
            {
                // The refresh item is offered only for lists that can be expanded.
                needRefreshAction = true;

                // Load/expand the playlist
                long maxAge = (refreshAllowed) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            }

            // If we can't refresh the list, just create it directly from the data arrays
            else
            {
                // Non-expandable lists are built right here on the UI thread from the four
                // resource arrays, with the saved shuffle and repeat modes applied before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100913/playlist_34";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio100913_track_files, R.array.Audio100913_track_titles,
                        R.array.Audio100913_track_descriptions, R.array.Audio100913_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                // The adapter refresh that follows also runs the auto-play rule, but audioService
                // is still null during onCreate, so the auto-play flags wait for
                // onServiceConnected.
                playlist = resourceExpander.build();

                // Refresh the adapter
                refreshPlaylistAdapter();
            }
        }

        // The playlist manager is already expanding/loading the playlist
        else
        {
            // Reached when the manager is already loading or expanding; its broadcast will deliver
            // the list, so nothing is built here. On a restore the saved flags are kept and only a
            // fresh launch recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100913_track_types, R.array.Audio100913_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, shows the refresh progress now, or marks it for
            // onCreateOptionsMenu if the menu does not exist yet.
            if (Audio100913_PlaylistManager.isExpanding(this)) { showRefreshAction(); }
        }

        // Set volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember our starting rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { lastRotation = display.getRotation(); }

        // Set the toolbar colors
        applyToolbarColors(-1);
    }

    // The split-out track info helpers (Audio100913TrackMetadataListener,
    // Audio100913ShowTrackInfoRunnable) call these three steps by the names they give them.

    // Ends the lookup.
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }

    // The filled dialog starts at its top.
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    void updateTrackInfoDialog()
    {
    }

    /**
     * Dialog 2 shows the details of a track and dialog 3 is the spinner while they are fetched.
     * Both are managed dialogs, created once here and passed through onPrepareDialog on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	switch (id)
    	{
	    	case 2:
	    		// Kept in trackInfoView because onPrepareDialog refills this same view on every
	    		// show.
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface di, int which)
						{
							// OK and cancel both clear the flag, so a later prepare or restore
							// does not treat the dialog as open.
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

	    	case 3:
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setMessage(getString(R.string.getting_track_info));
	    		progressDialog.setIndeterminate(true);
	    		// Cancel stops the fetch with interruption and clears the lookup; removeDialog(3)
	    		// discards the managed dialog so the next showDialog(3) builds and prepares a
	    		// fresh one.
	    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
							removeDialog(3);
						}
					}
				});
	    		return progressDialog;
    	}
    	
		return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 this copies the trackInfo fields into the view; for dialog 3 it starts the
     * fetch for pendingTrack, so showDialog(3) both shows the spinner and launches the lookup
     * whose listener later leads to showTrackInfo.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The dialog is filled only while showingTrackInfo is set; each section below shows its
		// heading, divider and text when its value is non-empty and hides all three otherwise.
		if ((id == 2) && (showingTrackInfo) && (trackInfoView != null))
		{
        	View section;
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows the track_has_no_title text instead of hiding the row.
			if (textView != null) { textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)); }
			
			section = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (section != null) { section.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (section != null) { section.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			
			section = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (section != null) { section.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (section != null) { section.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			
			section = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (section != null) { section.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (section != null) { section.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
			
			section = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (section != null) { section.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (section != null) { section.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}

			section = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (section != null) { section.setVisibility(View.VISIBLE); }
				if (line != null) { line.setVisibility(View.VISIBLE); }
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
			    	if (scrollView != null)
			    	{
			    		// Posted so the scroll runs after the new text is laid out;
			    		// ScrollView.scrollTo clamps to the child's size, so scrolling before
			    		// layout would be cut short.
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
				if (section != null) { section.setVisibility(View.GONE); }
				if (line != null) { line.setVisibility(View.GONE); }
				if (textView != null) { textView.setVisibility(View.GONE); }
			}
		}
		
		else if ((id == 3) && (pendingTrack != null))
		{
			// Copied into a final local so the listener constructors and the catch block all use
			// the same item even if pendingTrack changes.
			final AudioItem item = pendingTrack;
			// Live streams are queried over the network only when hasChangedHtml reports that
			// their URI differs from lastBadHtml; otherwise the dialog is filled from the item
			// alone, with TrackInfo.empty() as the info.
			if (item.type.isLiveStream())
			{
				if (hasChangedHtml(item.uri))
				{
			    	pendingTrack = item;
					StreamInfoTask2.ResultListener streamInfoListener = new Audio100913StreamResultListener(this, item);
					
                    StreamInfoTask2 liveStreamInfoTask = new StreamInfoTask2(streamInfoListener);
                    // Stored so cancelling dialog 3 or onDestroy can stop it.
                    trackInfoTask = liveStreamInfoTask;
					liveStreamInfoTask.execute(new String[] { item.uri });
				}
				else
				{
					showTrackInfo(item, TrackInfo.empty());
				}
			}
			else
			{
		    	pendingTrack = item;
				// The same listener serves both the asset fetch and the URI fetch below.
				TrackInfoListener fileMetadataListener = new Audio100913TrackMetadataListener(this, item);
				
				if (item.isAsset() == true)
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileMetadataListener);
		            trackInfoTask = assetInfoTask;
		            try
		            {
		            	// Asset paths are relative to the playlist's folder, if it has one
		            	String fileUrl = item.uri;
		            	// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a
		            	// null or empty folder opens "a.mp3" itself.
		            	String folder = playlist != null ? playlist.folder : null;
		            	if (folder != null && "".equals(folder) == false)
		            	{
		            		StringBuilder b = new StringBuilder();
		            		b.append(folder);
		            		b.append("/");
		            		b.append(fileUrl);
		            		fileUrl = b.toString();
		            	}
		            	
		                // openFd throws IOException when the asset cannot be opened as a file
		                // descriptor, for example when it is missing; the catch then clears the
		                // lookup and posts Audio100913ShowTrackInfoRunnable for the item.
		                assetInfoTask.execute(getAssets().openFd(fileUrl));
		            }
		            catch (IOException e)
		            {
		                e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
		                if (handler != null)
		                {
		                	// Posted rather than run here, so it executes after this prepare call
		                	// has returned.
		                	handler.post(new Audio100913ShowTrackInfoRunnable(this, item));
		                }
		            }
				}
				else
				{
					// Other files are read from their URI by StreamInfoTask with the same
					// listener.
					StreamInfoTask fileMetadataTask = new StreamInfoTask(fileMetadataListener);
                    trackInfoTask = fileMetadataTask;
					fileMetadataTask.execute(new String[] { item.uri });
				}
			}
		}
		
		else if ((id == 3) && (pendingTrack == null))
		{
			// Dialog 3 with no pending track, as after a restore once the lookup has ended, has
			// nothing to fetch, so its removal is posted to run after the current show completes.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Null counts as unchanged. Example: with lastBadHtml "x", hasChangedHtml("x") is false and
	 * hasChangedHtml("y") is true; with lastBadHtml null, any non-null URI gives true.
	 */
	private boolean hasChangedHtml(String url)
	{
		return (url != null && (url.equals(lastBadHtml) == false));
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
    protected boolean isDetailActivity()
    {
    	return false;
    }

	@Override
	public String[] getParentClassNamesArray()
	{
        return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Rebuilt whenever the menu is invalidated, so whether the refresh item stays is decided
		// from needRefreshAction on every build.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareVisible is never reassigned, so the share item is pinned to the toolbar with its
        // icon.
        if (shareVisible)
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
        else { menu.removeItem(R.id.share); }

        if (needRefreshAction)
		{
			// Captured so showRefreshAction and hideRefreshAction can expand and collapse it; a
			// progress request made before the menu existed is replayed right after.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) { showRefreshAction(); }
		}
		else
		{
			// Cleared together with removing the item so the show and hide calls never touch an
			// item that is no longer in the menu.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int accentTextColor)
	{
		// -1 means no swatch body color: the music controls keep their background, but the tints
		// are still updated.
		if (bodyColor != -1)
		{
			toolbarColor = bodyColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
		}
		applyToolbarColors(accentTextColor);
	}
	
	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        // Load the content ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		boolean result = false;
		MenuItem menuItem;
		SubMenu submenu;
		
		// Checks the submenu entry matching the current mode each time the menu opens, since the
		// indicator buttons can change the mode between openings. Any shuffle mode other than
		// SEQUENTIAL checks the on entry.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				menuItem = submenu.findItem(shuffleId);
				if (menuItem != null) { menuItem.setChecked(true); }
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the off entry, so OFF and any mode the switch does not list check it.
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
						
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(repeatId);
				if (menuItem != null) { menuItem.setChecked(true); }
			}
		}
		
		result = super.onPrepareOptionsMenu(menu);
        return result;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	boolean handled = false;
    	
        switch (item.getItemId())
        {
        	// The list position is saved first so restoreListIndex can return to it when the
        	// expanded list arrives through PLAYLIST_EXPANDED and refreshPlaylistAdapter.
        	case R.id.refresh:
        		saveListState();
        		expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            	Analytics.logEvent("Audio", "Refresh", "Audio100913");
        		handled = true;
        		break;

        	// This entry only tells the user there is no current track.
        	case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
        		
        	case R.id.stop:
        		// Stop is sent through startService with the service's own stop action, the same
        		// way the control buttons send it.
        		if (audioService != null)
        		{
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(serviceIntent);
        		}
    			handled = true;
        		break;
        		
        	case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        		
        	case R.id.shuffle_mode_on:
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        		
        	case R.id.repeat_mode_off:
        		// Each repeat choice needs a playlist; without one handled stays false and the
        		// superclass receives the item.
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_all:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_single:
        		if (playlist != null)
        		{
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        		
            case R.id.share:
            {
            	String text = "";
            	// Share text prefers what the service holds. Example: now-playing text "Song" and
            	// a shareable item with uri "u" give the listening_to text for "Song", a space,
            	// then "u". With no service track the list's current item is described instead,
            	// and an empty result falls back to the app name.
            	if (audioService != null && audioService.hasTrack())
            	{
            		String title = audioService.getNowPlayingText();
            		// The no_track placeholder is not shared as a title.
            		if (title != null && title.length() > 0 && (title.equals(getString(R.string.no_track)) == false))
            		{
                		text = getString(R.string.listening_to, title);
            		}
            		AudioItem currentTrack = audioService.getCurrentItem();
            		if (currentTrack != null && currentTrack.isShareable())
            		{
            			if (text.length() > 0) { text += " "; }
            			text += currentTrack.uri;
            		}
            	}
            	else
            	{
            		if (playlist != null)
            		{
            			int i = playlist.getCurrentIndex();
            			if (i != -1)
            			{
                    		AudioItem currentItem = playlist.getCurrentItem();
                    		text = describeTrack(currentItem);
            			}
            		}
            	}

            	if (text.length() == 0) { text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)); }
	            Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
            	handled = true;
            	break;
            }
        }
        
        if (handled) { return true; }
        
        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are those setSoundWithPermission asks with, each mapped to a
        // RingtoneManager type; the pending pair is cleared afterwards for every code.
        switch (requestCode)
        {
            case 1:
            {
                // An empty result, as when the prompt is interrupted, or a denial sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); }
                break;
            }

            default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the code requestWriteSettingsPermission opens the write-settings screen with.
            // The result code is not used; canWriteSettings is asked again and, if writing is now
            // allowed, the stored request continues to the storage permission step.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) { setSoundWithPermission(pendingRequestCode, pendingTrackIndex); }
                }
                else
                {
                    // Still no write permission, so the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative indices are ignored.
		if (trackIndex < 0) { return; }

		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio100913");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
    	// Each entry's item id is the track index and its group id names the action (6 info, 1
    	// ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
    	// both.
    	if (playlist != null && playlist.isValidIndex(trackIndex))
		{
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null)
    		{
    			menu.setHeaderTitle(item.title);
    			menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        	}
    		else { menu.setHeaderTitle(R.string.audio_context_menu_title); }
		
            // The ringtone entry also needs a phone radio; hasTelephony is false only for
            // PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Item ids are track indices and -1 is never one, so such an item goes to the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// Track info
		if (groupId == 6)
		{
        	// Track info is handled before the switch: pendingTrack must be set before
        	// showDialog(3), because onPrepareDialog reads it to start the lookup.
        	if (playlist != null)
        	{
        		AudioItem item = playlist.getItem(trackIndex);
        		if (item != null)
        		{
	        		pendingTrack = item;
	            	showDialog(3);
        		}
        	}
			return true;
		}

		switch (groupId)
		{
			// Ringtone
			case 1:
                // With settings already writable the storage permission step follows directly;
                // otherwise the write-settings screen is shown first and onActivityResult resumes
                // with the stored pair.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                       setSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

			// Notification sound
			case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

			// Alarm sound
			case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

			// Share
			case 4:
				// Share builds its text with describeTrack; no playlist or no item shows an error
				// toast and starts nothing.
				if (shareAllowed)
                {
		            String text = "";
		            Intent intent = null;
		            if (playlist != null)
		            {
			            AudioItem item = playlist.getItem(trackIndex);
			            if (item != null)
			            {
							text = describeTrack(item);

							if (text.length() == 0) { text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)); }
				            intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
			            }
			            else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
		            }
		            else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		            
		    		if (intent != null) { startActivity(intent); }
		    	}
				break;

			// Download and play
			case 11:
	            if (playlist != null)
	            {
	            	AudioItem item = playlist.getItem(trackIndex);
	            	// Only items that can be downloaded are handled; live streams are passed over
	            	// without a message.
	            	if (item != null && item.isDownloadable() && (item.type.isLiveStream() == false))
	            	{
						// Each PendingIntent gets a fresh request code from IdGenerator.next().
						// With flags 0, the platform would otherwise hand back an earlier matching
						// PendingIntent carrying its old extras, such as the track index of a
						// previous download-and-play.
						int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;

		            	String itemTitle = item.title;
		                Intent serviceIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
	                	serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);
	                	// Player type 0 is the same value onStart and the play button send.
	                	serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
				    	if (currentPlaylist != null) { serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id); }
	                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100913_PlaylistManager.getActionPrefix());
	                	if (itemTitle != null && itemTitle.isEmpty() == false) { serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", itemTitle); }
		                Intent loadIntent = Audio100913_PlaylistManager.createLoadIntent(this, "Audio100913_playlist.json");
	                    // Also wraps the playlist manager's load intent for the saved list file as
	                    // a PendingIntent carried in the play intent; it too gets its own request
	                    // code.
	                    serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		            	
		                PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
		                if (playIntent != null)
		                {
							// A bound cache service takes the play intent directly; otherwise the
							// same download with auto-play is asked for by starting
							// AudioCacheService with the intent in its extras.
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, true, playIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                    cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
			                    cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
			                    cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}

		                    getEventName();
		                    getActivityTitleForAnalytics();
			            	Analytics.logEvent("Audio", "Play", "Audio100913");
		                }
		                else { Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); }
                    }
	            }
				break;

			// Download
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (item.type.isLiveStream() == false))
					{
						// Same two routes as download-and-play, but without auto-play.
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                    cacheIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
		                    cacheIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							cacheService.requestDownload(item.uri);
						}
					}
				}
				break;

			// Cancel download
			case 13:
				// Cancel needs the bound service; there is no intent route for it.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Play
			case 14:
	        // Groups 14 and 15 both play the track, as a row tap does.
	        case 15:
	        	playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            	Analytics.logEvent("Audio", "Play", "Audio100913");
            	break;

			// Pause
			case 16:
	            // Pause and stop act only when the service holds this same list and the index is
	            // playable, so this screen's menu cannot stop another list's playback.
	            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex))
	            {
                	audioService.startIndex = 0;
                	audioService.setPlayOnStart(false);
    				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(serviceIntent);
	            }
				break;

			// Stop
			case 17:
	            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex))
	            {
                	audioService.startIndex = 0;
                	audioService.setPlayOnStart(false);
    				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(serviceIntent);
	            }
				break;

			// Reset playback position
			case 18:
	        	// When this list is loaded in the service, the service position and the cached
	        	// progress both go back to 0; otherwise only the cache's saved progress does.
	        	// Either way all rows are redrawn.
	        	if ((audioService != null) && (playlist != null))
	        	{
	        		boolean updateAll = false;
	        		if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex))
	    			{
	        			// Reset service and cache to stopped state
	        			audioService.startIndex = 0;
	        			audioService.setPlayOnStart(false);
	        			audioService.seekTo(0);
	        			if (cacheService != null) { cacheService.setItemProgress(playlist.getUri(trackIndex), 0); }
	        			updateAll = true;
	    			}
	    			else if (cacheService != null)
	    			{
	    				// Just reset the cache to stopped state
	                	cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
	        			updateAll = true;
	    			}

	    			if (updateAll)
	    			{
	                    RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
	    			}
	        	}
	    		break;

			// Delete
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    deleteIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCached(item.uri);
						}
					}
				}
				break;

	        default:
	        	return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onDestroy()
	{
        // Cancels a running lookup with interruption and drops the references used by the dialogs
        // and the service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
    	audioService = null;
    	super.onDestroy();
	}
	
	@Override
    public void onPause()
    {
        // Call the parent method
		super.onPause();
		
        // Saved on every pause, so restoreListIndex sees the latest scroll position.
        saveListState();
        retainingInstance = false;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // If the playlist is expandable, refresh it according to the playlist manager's status
		if (playlistExpandable)
		{
			AdHelper.reset();

            // On return from the background an expandable list is refreshed by the manager's
            // status: EXPANDED re-runs the expansion, SAVED reloads the file with a 24-hour
            // (86400000 ms) maximum age, and any other status leaves the list as it is.
            PlaylistStatus status = Audio100913_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) { expandPlaylist(); }
			else if (status == PlaylistStatus.SAVED) { startPlaylistLoad(86400000L); }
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
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys mirror those read in onCreate. Only a showing dialog has its scroll read live and
		// saved; otherwise onCreate falls back to 0.
		super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, so its presence on restore tells onCreate one was
        // running.
        if (pendingTrack != null) { outState.putParcelable("GettingTrackInfo", pendingTrack); }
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Get our connections
		if (serviceBound == false && serviceBinding == false)
		{
			// Binding is asynchronous, so audioService stays null until onServiceConnected; the
			// START action and player type 0 travel in the bind intent.
			serviceBinding = true;
	        Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
	        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager, so it gets only broadcasts
		// sent through that manager inside this app. A filter with CATEGORY_DEFAULT still matches
		// intents sent with no category.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) { localBroadcastManager.registerReceiver(audioServiceReceiver, filter); }
		}

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) { localBroadcastManager.registerReceiver(setRingtoneReceiver, filter); }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) { localBroadcastManager.registerReceiver(playlistManagerReceiver, filter); }
        }

		// If the service is not connected yet, the controls go to the disabled no-track state
		// until onServiceConnected calls this again.
		updateSeekBarUi();
	}

	@Override
	public void onStop()
	{
		// Before the connections are released, an expandable list is sent for saving unless the
		// manager is already saving or expanding; expandPlaylist asks the manager to save after
		// expanding.
		super.onStop();

        // Persist the expanded playlist, if needed
        if (playlistExpandable && Audio100913_PlaylistManager.isSavingOrExpanding(this) == false) { savePlaylist(); }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding pairs with the binds in onStart; both flags are reset so the next onStart
        // binds again.
        if (serviceBound)
        {
        	unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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

        // The cached title view and seek bar are dropped so the next update looks them up again,
        // and the refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio100913_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	// Service Connections
    private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get the service
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder exposes the service through serviceRef; the null checks below allow for
			// get() returning null.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;

			updateSeekBarUi();
            // A paused player of this same list makes the current time blink, as in the Paused
            // broadcast case.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (blinker != null) { blinker.start(); }
                }
            }

            if (playlist != null)
            {
            	// If we don't have a playlist in the media player, add ours, but don't
            	// start playing immediately
                if (audioService != null)
                {
    	            Playlist serviceList = audioService.getPlaylist();
    	            // An empty service gets this list without starting playback; a service holding
    	            // a matching list wins, and this activity and the adapter switch to the
    	            // service's object so both share one current index.
    	            if (serviceList == null || serviceList.size() == 0)
    	            {
    	            	audioService.setPlaylist(playlist);
    	                audioService.startIndex = 0;
    	                audioService.setPlayOnStart(false);
    	            }

                	// If our playlist is the same list the media player has, use the player's list
                	else if (playlist.matches(serviceList) == true)
                	{
                		playlist = serviceList;
	                    audioService.startIndex = 0;
	                    audioService.setPlayOnStart(false);

	                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
	                    if (adapter != null)
	                    {
	                    	adapter.setPlaylist(serviceList);
	                    }
                	}
                	
	    			// Auto-play may start only when the service is stopped, or paused on a
	    			// different list; playing audio and a pause of this list are left alone.
	    			// Example: reopening the screen while this list is paused gives mayStart
	    			// false.
	    			boolean mayStart = audioService.isStopped() || (audioService.isPaused() && (playlist.matches(audioService.getPlaylist()) == false));
	    			if (autoPlayTrack >= 0)
	    			{
	    				if (mayStart) { playTrackAt(autoPlayTrack); }
	    				// Cleared whether or not playback started, so a later reconnect does not
	    				// replay the request.
	    				autoPlayTrack = -1;
	    				autoPlayPending = false;
	    			}
	    			else if (autoPlayPending)
	    			{
	    				if (mayStart) { playTrackAt(0); }
	    				autoPlayPending = false;
	    			}
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get the service
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			
        	cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadAndMerge("Audio100913_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	// Event handlers
    @Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
		            if (audioService != null)
		            {
		                // Play hands this list to the service and starts at the list's current
		                // index, or 0 with no list; unlike playTrackAt it does not touch
		                // play-on-start.
		                audioService.setPlaylist(playlist);
                		audioService.startIndex = 0;
			            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        	serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);		 
			        	serviceIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
		            	Analytics.logEvent("Audio", "Play", "Audio100913");			            
		            }
					break;
					
				case R.id.pause:
					if (audioService != null)
					{
				        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				        startService(serviceIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
				        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				        startService(serviceIntent);
					}
					break;

				case R.id.prev:
					// When the service holds this list, prev and next go to the service; otherwise
					// only the list's current index moves and the rows are redrawn, without
					// starting playback.
					if (isCurrentPlaylistPlaying())
					{
				        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				        startService(serviceIntent);
					}
					else
					{		
						if (playlist != null)
						{
							playlist.previous();
							
	        	    		RecyclerView.Adapter adapter = recycler.getAdapter();
	        	    		if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
						else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
					}
					break;

				case R.id.next:
					if (isCurrentPlaylistPlaying())
					{
				        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				        startService(serviceIntent);
					}
					else
					{		
						if (playlist != null)
						{
							playlist.next(AdvanceReason.MANUAL);
							
	        	    		RecyclerView.Adapter adapter = recycler.getAdapter();
	        	    		if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
						else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
					}
					break;

				case R.id.indicator_shuffle:
					// Tapping toggles: SEQUENTIAL turns shuffle on and any other mode turns it
					// off, each with a toast.
					if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
					{
						String message = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(ShuffleMode.SHUFFLE, message);
					}
					else
					{
						String message = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(ShuffleMode.SEQUENTIAL, message);
					}
					break;

				case R.id.indicator_repeat:
					RepeatMode mode = getRepeatMode();
					// Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
					// each step.
					switch (mode)
					{
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		    				break;
		    				
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		// Get the action
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED swap in the manager's current
     * list, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status collapses the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		// Get the action
            String action = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean autoLoad; 
                // Computed before playlist is replaced, so it asks whether the service holds no
                // list or one matching the old list. Example: if the service holds another
                // screen's list, autoLoad is false and the autoLoad block further down leaves the
                // service's list alone.
                autoLoad = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

	            // Modes are read before the swap and copied onto the new list, so the user's
	            // shuffle and repeat choices survive a reload.
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();

	            Playlist currentList = Audio100913_PlaylistManager.getCurrentPlaylist();
	            if (currentList != null)
	            {
		            playlist = currentList;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

	    			// Attach the newly loaded playlist to the audio service
	    			attachServicePlaylist(playlist);
	    			refreshPlaylistAdapter();

	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	                // The freshly loaded list is passed back to the manager to be saved.
	                savePlaylist();
                    if (autoLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarUi();

                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            if (blinker != null) { blinker.start(); }
                        }
                    }
                }
            }
 
            else if ("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// With no saved list to load, the list is built by expansion instead.
            	expandPlaylist();
            }
            
            else if ("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoLoad; 
                autoLoad = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();

	            Playlist currentList = Audio100913_PlaylistManager.getCurrentPlaylist();
	            if (currentList != null)
	            {
		            playlist = currentList;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

	    			// Attach the newly expanded playlist to the audio service
	    			attachServicePlaylist(playlist);
	    			refreshPlaylistAdapter();

	                updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
                    if (autoLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

	            // Runs even when the manager has no current list, so every expansion broadcast
	            // collapses the refresh progress.
	            hideRefreshAction();
            }    
            
            else if ("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.seltatix.indiafmradios.Audio100913.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
                    // constant; only ERROR_EXPANDING changes anything.
                    switch (PlaylistStatus.valueOf(errorStatus)) 
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		// Get the action
            String action = intent.getAction();
    		// Broadcasts are ignored unless the service holds this screen's list, so another
    		// screen's playback does not drive these controls.
    		if (isCurrentPlaylistPlaying() == false) { return; }
            
            // Process playback state changes
            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateName = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
            	intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for a name that is no constant.
                switch (PlaybackState.valueOf(stateName))
                {
                    // Shows the new title and the pause button and zeroes the time before any
                    // position arrives.
                    case Preparing:
                    	if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        stopBlink();
                    	if (seekBar != null) { seekBar.setProgress(0); }
            	    	setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                    	resetSeekBar();
						updatePlayPauseButtons(false);
                        stopBlink();
                        // Example: a stopped player with the title "Song" blanks it; a title that
                        // already reads no_track stays.
                        if (statusText != null && (statusText.equals(getString(R.string.no_track)) == false))
                        {
    			            setTrackTitle("");
                        }
                        break;
                        
                    // updateSeekBarUi sets the new duration and restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                        
                    // The play button returns and the time blinks until a Preparing, Stopped or
                    // Playing state calls stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
						if (blinker != null) { blinker.start(); }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, whichever state it was.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }

            else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                	// The position comes in the broadcast, 0 if the extra is missing.
                	int seekPosition = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
                	setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            
            else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	String nowPlaying = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
            	// Missing or empty text becomes no_track; non-empty text arriving while the
            	// service is stopped is blanked unless the title already reads no_track.
            	if (nowPlaying == null || nowPlaying.length() == 0)
            	{
            		nowPlaying = getString(R.string.no_track);
            	}
            	else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && (statusText.equals(getString(R.string.no_track)) == false))
            	{
            		nowPlaying = "";
            	}

	            setTrackTitle(nowPlaying);
            }
            
            else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            
            else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
            {
            	// Error text replaces the title; a broadcast without a message changes nothing.
            	String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
            	if (message != null) { setTrackTitle(message); }
            }
        }
    }
    
	/**
	 * SEQUENTIAL and unknown modes reset the icon and give it the inactive tint; SHUFFLE changes
	 * only the tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		int imageRes;
		Drawable drawable;
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
        	switch (mode)
        	{
        		case SEQUENTIAL:
        			imageRes = R.drawable.ic_shuffle_black_24dp;
					drawable = getResources().getDrawable(imageRes);
					img.setImageDrawable(drawable);
        			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
        			
        		case SHUFFLE:
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
        		default:
        			imageRes = R.drawable.ic_shuffle_black_24dp;
					drawable = getResources().getDrawable(imageRes);
					img.setImageDrawable(drawable);
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
        	}
        }
	}
    
	/**
	 * Applies the mode to this list and to the service's list and stores it in preferences, where
	 * getShuffleMode reads it first. The service list is reshuffled only when hasSameOrder reports
	 * that its order differs from this freshly shuffled list, so a shared list object is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
        // Update the playlist and service
		Playlist current = playlist;
		if (current != null)
		{
			current.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				current.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (current != null)
				{
					if (servicePlaylist.hasSameOrder(current) == false) { servicePlaylist.shuffle(); }
				}
				else { servicePlaylist.shuffle(); }
			}
		}

		// Update the UI
		updateShuffleIndicator(mode);

		// Save the shuffle mode to SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes before returning, so the next getSavedShuffleMode already sees the
				// new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

        // Show a message
		if (message != null && message.length() > 0) { showToast(message); }
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		int imageRes;
		Drawable drawable;
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
        	switch (mode)
        	{
        		case OFF:
        			imageRes = R.drawable.ic_repeat_black_24dp;
					drawable = getResources().getDrawable(imageRes);
					img.setImageDrawable(drawable);
        			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
        			
        		case ONE_TRACK:
        			imageRes = R.drawable.ic_repeat_one_black_24dp;
					drawable = getResources().getDrawable(imageRes);
					img.setImageDrawable(drawable);
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
        		case ALL_TRACKS:
        			imageRes = R.drawable.ic_repeat_black_24dp;
					drawable = getResources().getDrawable(imageRes);
					img.setImageDrawable(drawable);
					img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
        		default:
        			imageRes = R.drawable.ic_repeat_black_24dp;
					drawable = getResources().getDrawable(imageRes);
					img.setImageDrawable(drawable);
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
        	}
        }
	}
    
	/**
	 * Same order as setShuffleMode: service, list, indicator, preference, then toast; nothing is
	 * reordered here.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
        // Update the service and playlist
		if (audioService != null) { audioService.setRepeatMode(mode); }
		if (playlist != null) { playlist.repeatMode = mode; }

		// Update the UI
		updateRepeatIndicator(mode);
		
		// Save the repeat mode to SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

        // Show a message
        if (message != null && message.length() > 0) { showToast(message); }
	}

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Pause shows only when playing and the service holds this list; otherwise play shows.
     * Example: another list playing passes isPlaying true but gives visible false, so play stays.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
	{
        boolean visible = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setVisibility((visible) ? View.GONE : View.VISIBLE); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setVisibility((visible) ? View.VISIBLE : View.GONE); }
	}

	/**
	 * A missing cache service or a null or empty path gives false before any file access.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	// Private methods

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // The pair is stored first because the answer returns later, through onActivityResult with
        // code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {

                        Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app alone.
                        write_settings_intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                        startActivityForResult(write_settings_intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Any button other than OK drops the pending request, as cancelling the
                        // dialog does below.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: it needs external storage write permission, shows a
     * rationale first when the platform asks for one, and otherwise sets the sound at once. The
     * pair is stored so onRequestPermissionsResult can finish the request.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is still the code this method stored, so the
                                // result maps back to the right sound type.
                                ActivityCompat.requestPermissions(Audio100913.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending pair.
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startPlaylistLoad(long maxAgeMillis)
	{
        // Asks the manager to load the saved list file with the given maximum age; the answer
        // comes back as the broadcasts PlaylistManagerReceiver handles.
        Intent expandIntent = new Intent("com.seltatix.indiafmradios.Audio100913.PlaylistManager.action.LOAD", null, this, Audio100913_PlaylistManager.class);
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100913_playlist.json");				
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);				
		startService(expandIntent);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler, so the fields
	 * and dialogs change on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
        trackInfoTask = null;
        pendingTrack = null;
		
		// Only process if our activity is still there			
		if (handler != null)
		{
        	final TrackInfo fInfo = info;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String sTextStatus = "";
					// Compared by identity with TrackInfo.empty(), the value passed when no
					// fetch was made. In that case only the title and description are filled in.
					if (fInfo != null && fInfo != TrackInfo.empty())
					{
						sTextStatus = "";
						String newline = System.getProperty("line.separator");
						if (fInfo.getSongTitle().length() > 0)
						{
							// Example: item title "Radio" and song title "Song" give "Radio", two
							// line separators, then "Song".
							trackInfoTitle = item.title + newline + newline + fInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines follow, each after a line separator.
						sTextStatus += getString((fInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						sTextStatus += newline + getString(R.string.metadata_current_listeners, fInfo.currentListeners, fInfo.uniqueListeners);
						sTextStatus += newline + getString(R.string.metadata_peak_listeners, fInfo.peakListeners);
						sTextStatus += newline + getString(R.string.metadata_max_listeners, fInfo.maxListeners);
						sTextStatus += newline + getString(R.string.metadata_bitrate, fInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Stays empty for TrackInfo.empty() or a null info, which hides the status
					// section.
					trackInfoShoutcast = sTextStatus;

					// Artist, album and year are blanked here, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// Set before showDialog(2) because onPrepareDialog fills the view only while
					// it is true.
					showingTrackInfo = true;
					showDialog(2);
					
					hasChangedHtml(item.uri);
	    		}
			});
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track if the lists match
	private void attachServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// Nothing is remapped when the service already holds the current playlist object
				// itself.
				if (servicePlaylist != playlist)
				{
					// A service holding an unrelated list is left untouched and keeps it.
					if (servicePlaylist.matches(newPlaylist) == false) { return; }

					// The service list's current index is kept when it still points at the item
					// the service plays; otherwise the playing item is looked up in the new list,
					// first as an item and then by URL. Example: service index 3 no longer holding
					// the playing item, which sits at 5 in the new list, gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) { index = newPlaylist.indexOfUrl(currentItem.uri); }
						}
						else { index = -1; }
					}
					// -1 or an index outside the new list leaves its current index as it was.
					if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
				}
				// The service's playback state is copied onto the new list.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
	 * stream, and for ringtones a phone radio; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the list's folder and the type.
	 */
	private void setAsSound(final int trackIndex, final int type)
	{
		if (isExternalStorageMounted())
		{

			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex)) { item = playlist.getItem(trackIndex); }
				if (item != null)
				{
					if (item.type.isLiveStream() == false)
					{
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			                ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
						}
						else { Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); }
					}
					else { Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show(); }
				}
                else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
			}
            else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		}
		else { Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show(); }
	}

	private void setCurrentTimeText(String time)
	{
		// Views are looked up on first use and cached; onStop and playTrackAt clear trackTitleView
		// to force a fresh lookup.
		if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
		if (currentTimeView != null) { currentTimeView.setText(time); }
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
		if (totalTimeView != null) { totalTimeView.setText(time); }
	}
	
	private void setTrackTitle(String status)
	{
		// statusText is updated even when the view is missing, so later checks see the intended
		// title.
		statusText = status;
		
		if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
		if (trackTitleView != null) { trackTitleView.setText(status); }
	}

	private void resetSeekBar()
	{
		if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
		if (seekBar != null) { seekBar.setProgress(0); }
		setCurrentTimeText("0:00");
	}

	/**
	 * Publishes a list built with no tracks and the current modes as the manager's current list,
	 * then asks the manager to expand the four resource arrays and save the result;
	 * PLAYLIST_EXPANDED delivers the new list.
	 */
	private void expandPlaylist()
	{		
		// Ask the playlist manager service to expand the playlist
        Intent expandIntent = new Intent("com.seltatix.indiafmradios.Audio100913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100913_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio100913/playlist_34";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio100913_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", R.array.Audio100913_track_files);				
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio100913_track_titles);				
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio100913_track_descriptions);				
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio100913_track_types);				
		expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100913_playlist.json");				
        expandIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);				
        startService(expandIntent);

        // The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // collapses it.
        showRefreshAction();
	}
	
    /**
     * Creates the adapter on first use and otherwise swaps its list, restores the saved scroll,
     * then applies the same auto-play rule as onServiceConnected. Example: autoPlayTrack 2 with
     * the service stopped plays track 2; with the service playing nothing starts, but the flag is
     * still cleared.
     */
    private void refreshPlaylistAdapter()
	{
        RecyclerView view = recycler;
        if (view == null) { return; }

        if (view.getAdapter() == null)
        {
            view.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio100913));
        }
        else
		{
    		PlaylistAdapter adapter = (PlaylistAdapter)view.getAdapter();
    		if (adapter != null) { adapter.setPlaylist(playlist); }
		}

		restoreListIndex();

        if (playlist != null && audioService != null)
        {
        	if (this.autoPlayTrack >= 0)
        	{
        		boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false)))
        		{
    				playTrackAt(autoPlayTrack);
    			}

        		autoPlayTrack = -1;
                autoPlayPending = false;
        	}
        	else if (autoPlayPending)
        	{
        		boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false)))
        		{
    				playTrackAt(0);
    			}

                autoPlayPending = false;
        	}
        }
	}

    /**
     * Moves the list to the index first, then asks the service to play it. Without an adapter item
     * or a service nothing is sent, though the current index has already moved.
     */
    private void playTrackAt(final int trackIndex)
    {
        if (playlist != null) { playlist.setCurrentIndex(trackIndex); }
		
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
        	audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
        	Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	serviceIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", trackIndex);		 
        	startService(serviceIntent);
        	
            // Dropped so the title view is looked up again on the next update.
            trackTitleView = null;
            // If not bound yet, binds with the play intent; onServiceConnected then refreshes the
            // controls.
            if (serviceBound == false)
            {
            	serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else { updateSeekBarUi(); }
        }
    }

	private SharedPreferences getPrefs()
	{
		// A fixed preferences file for the shuffle and repeat modes, separate from getPreferences,
		// which holds the list position.
		return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode defaults to OFF whenever preferences exist, so the list and service
		// fallbacks apply only if getPrefs returns null.
		RepeatMode result = getSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null) { result = playlist.repeatMode; }
			else if (audioService != null) { result = audioService.getRepeatMode(); }
			else { result = RepeatMode.OFF; }
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the saved value, defaulting to SEQUENTIAL, normally decides.
		ShuffleMode result = getSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null) { result = playlist.shuffleMode; }
			else if (audioService != null) { result = audioService.getShuffleMode(); }
			else { result = ShuffleMode.SEQUENTIAL; }
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		
		// Get saved repeat mode from SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is no RepeatMode
			// constant; the same holds for the shuffle mode below.
			result = RepeatMode.valueOf(modeName);
		}
		
		return result;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		
		// Get saved shuffle mode from SharedPreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(modeName);
		}
		
		return result;
	}
    
    private void restoreListIndex()
    {
    	// Get our saved index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the activity's own preferences, the store saveListState writes; with nothing
			// saved, 0 scrolls to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
		}
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) { index = 0; }

            // Persist list index and playlist state
            SharedPreferences prefs = getPreferences(Audio100913.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Ask the playlist manager service to save the playlist
        Intent saveIntent = new Intent("com.seltatix.indiafmradios.Audio100913.PlaylistManager.action.SAVE", null, this, Audio100913_PlaylistManager.class);
        saveIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100913_playlist.json");
        // The save intent carries only the file name, so the list itself reaches the manager
        // through setCurrentPlaylist before the service starts.
        Audio100913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			// Expands the refresh item's action view; before the menu exists the request waits in
			// startProgressWhenReady for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else { startProgressWhenReady = true; }
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }
		startProgressWhenReady = false;
	}
	
	/**
	 * Leaves the time visible; does nothing until the time view has been looked up.
	 */
	private void stopBlink()
	{
    	if (blinker != null && currentTimeView != null)
    	{
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
	}
	
	private void updateSeekBarUi()
	{
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
        	// With no service, or with the service holding another list, every control returns to
        	// the no-track state and the rows are redrawn.
        	if ((audioService == null) || (isCurrentPlaylistPlaying() == false))
        	{
        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);
        		updatePlayPauseButtons(false);
        		setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		stopBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
        		if (adapter != null) { adapter.notifyDataSetChanged(); }
        	}
        	else 
        	{
            	seekBar.setEnabled(true);
            	if (audioService.hasTrack())
            	{
                	seekBar.setMax(audioService.getDuration());
                	// The title is replaced only when nothing useful shows yet, so an error or
                	// status text set by a broadcast stays.
                	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                	{
    					setTrackTitle(audioService.getNowPlayingText());
                	}
                	int position = audioService.getPosition();
                	String time = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
			    		time = TimeFormatter.format(position);
					}
					else { seekBar.setProgress(0); }
		    		setCurrentTimeText(time);
		    		
            		int duration = audioService.getDuration();
            		// A duration of -1 from the service shows 0:00.
            		time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
		    		setTotalTimeText(time);
            		
            		// Restarts the progress loop while playing.
            		if (audioService.isPlaying())
            		{
            			seekBar.postDelayed(progressUpdater, 1000);
            		}
            	}
            	else { seekBar.setProgress(0); }
            	
            	// Attach a seek listener
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; setProgress calls from this code also fire this
						// listener, with fromUser false. Seeking needs the service to hold this
						// list, but the label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying()) { audioService.seekTo(progress); }
					    	setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { /* Intentionally blank */ }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { /* Intentionally blank */ }
				});
            	
            	// Update the play/pause buttons
            	updatePlayPauseButtons(audioService.isPlaying());
        	}
        }
	}
    
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			// Only the three RingtoneManager types have names; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}

	/**
	 * Walks the playlist off the UI thread and brings each cache entry's downloaded flag and state
	 * in line with the files on disk and with the player, returning whether anything changed;
	 * onPostExecute then redraws the rows unless cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		// Fields
		Audio100913 activity;

		// AsyncTask methods
        @Override
		protected final Object doInBackground(final Object[] params)
		{
        	boolean needUiUpdate = false;
        	
        	Playlist currentPlaylist = activity.playlist;
        	if ((currentPlaylist != null) && (activity.cacheService != null))
        	{
        		boolean cachingAllowed = NetworkState.isDownloadAllowed();
        		boolean downloadAllowed = NetworkState.isDownloadAllowed();
            	// With a service, entries are also matched against the playing track; without one
            	// only the file checks run.
            	if (activity.audioService != null)
            	{
        			// Determine if the current playlist is playing. Might not be true if we're
        			// at the start of playback
            		boolean playerIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                	// playerIsPlaying only means the service holds this list; in that case the
                	// active track is the service's current item.
                	AudioItem currentTrack = (playerIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
            		int itemTotal = activity.playlist.size();
	        		// isCancelled is checked before each item, so onStop's cancel ends the walk
	        		// between items.
	        		for (int i=0; ((i<itemTotal) && (isCancelled() == false)); i++)
                	{
	        			AudioItem item = activity.playlist.getItem(i);
	        			if (item != null)
	        			{
		        			String uri = item.uri;
			        		boolean trackActive = item.isSameAs(currentTrack);

			        		// If we have a cache item for this uri, make sure the state is accurate
			        		if (activity.cacheService.hasItem(uri))
			        		{
			        			CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
		        				// An entry flagged downloaded whose file is gone, or while caching
		        				// is not allowed, loses the flag; an entry in DOWNLOADED state
		        				// gains the flag if its file exists and is reset to NONE
		        				// otherwise.
		        				if (cacheItem.downloaded == true)
		        				{
		                            boolean isCached = cachingAllowed && activity.cachedFileExists(cacheItem.fileName);
			        				if (isCached == false)
			        				{
			        					activity.cacheService.setItemFlag(uri, false);
			        					needUiUpdate = true;
			        				}
		        				}
			        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        			{
			                        boolean isCached = cachingAllowed && activity.cachedFileExists(cacheItem.fileName);
			        				if (isCached) { activity.cacheService.setItemFlag(uri, true); }
			        				else { activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE); }
			        				needUiUpdate = true;
			        			}
			        			
			        			CacheItem.CacheState cacheState = cacheItem.state;
			        			// Queued entries are requested again while downloads are allowed,
			        			// for downloadable non-stream items only.
			        			if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
			        			{
			        				if ((item.isDownloadable() && (item.type.isLiveStream() == false))) { activity.cacheService.requestDownload(item.uri); }
			        			}
			        			else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
			        			{
			        				// PLAYING or STREAMING entries that are not the active track
			        				// of this list are moved to STOPPED.
			        				if ((playerIsPlaying == false) || (trackActive == false))
			        				{
				        				activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
				        				needUiUpdate = true;
			        				}
			        			}
			        		}
			        		
			        		// The audio service's state takes priority over the cache state for the active track
		        			if (playerIsPlaying && trackActive)
		        			{
		        				// A stopped player changes nothing here.
		        				if (activity.audioService.isPlaying())
		        				{
		        					activity.cacheService.setItemStatus(uri, (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		        	                needUiUpdate = true;
		        				}    
		        				else if (activity.audioService.isPaused())
		        				{
		        					activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
		        	                needUiUpdate = true;
		        				}
		        			}
	        			}
	        		}
            	}
            	else
            	{
            		int itemTotal = activity.playlist.size();
	        		for (int i=0; ((i<itemTotal) && (isCancelled() == false)); i++)
                	{
	        			AudioItem item = activity.playlist.getItem(i);
	        			if (item != null)
	        			{
		        			String uri = item.uri;
			        		if (activity.cacheService.hasItem(uri))
			        		{
			        			CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
		        				if (cacheItem.downloaded)
		        				{
			                        boolean isCached = cachingAllowed && activity.cachedFileExists(cacheItem.fileName);
			        				if (isCached == false)
			        				{
			        					activity.cacheService.setItemFlag(uri, false);
				        				needUiUpdate = true;
			        				}
		        				}
			        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        			{
			                        boolean isCached = cachingAllowed && activity.cachedFileExists(cacheItem.fileName);				        				
					        		if (isCached) { activity.cacheService.setItemFlag(uri, true); }
					        		else { activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE); }
					        		needUiUpdate = true;
			        			}
			        		}
	        			}
	        		}
            	}
        	}
        	else if (activity.playlist != null)
        	{
        		// No cache service is bound, so there is nothing to sync
        	}
        	
        	// Return a result
			return Boolean.valueOf(needUiUpdate);
		}
		
        @Override
		protected final void onCancelled()
		{
			
		}
		
        @Override
		protected final void onPostExecute(final Object param)
		{
        	Boolean result = (Boolean)param;
        	// A cancelled task leaves the rows alone.
        	if (isCancelled() == false)
        	{
        		if (result)
        		{
	        		RecyclerView view = activity.recycler;
	        		RecyclerView.Adapter adapter = (view != null) ? view.getAdapter() : null;
	        		if (adapter != null) { adapter.notifyDataSetChanged(); }
        		}
        	}
		}
	}
    
	// Builds the share text for a track from its title, extended metadata and URL
	private String describeTrack(AudioItem item)
	{
		// Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; artist "R" alone
		// gives "T (R)"; a shareable item then adds a space and its URI.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear) { title += ", " + year; }
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear) { title += ", " + year; }
					}
					else if (hasYear) { title += year; }
					title += ")";
				}
				
				if (item.isShareable())
				{
					if (title.length() > 0) { title += " ";}
					title += item.uri;
				}
				
				text = title;
			}
			else
			{
				// Without a title the URI alone is used; with neither, an empty string is
				// formatted into listening_to.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}	
		return getString(R.string.listening_to, text);
	}

	// Private methods
    private boolean isCurrentPlaylistPlaying()
    {
    	// True whenever the service holds a list that matches this one, whether it is playing,
    	// paused or stopped.
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
    	boolean result = true;
    	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
    	// with no phone radio, gives false.
    	if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    	{
    		result = false;
    	}
    	
    	return result;
    }

	/**
	 * Only MEDIA_MOUNTED counts; read-only media or any other state gives false.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean result = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) { result = true; }
		return result;
	}

    private void showToast(String message)
    {
    	if (message != null && message.length() > 0)
    	{
			// Created once with empty text and reused, so quick repeated messages replace each
			// other on screen.
			if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
    	}
    }
    
    /**
     * -1 takes the active color from the toolbar theme's text color, and leaves activeColor as it
     * was if the theme attribute is unset. The inactive color is the theme's secondary color for
     * that active color, or equal to it without a theme. Buttons and text get the active tint, the
     * two indicators the inactive one until the update methods recolor them.
     */
    private void applyToolbarColors(int primaryColor)
    {
        // Determine the active and inactive colors. If no primary color is specified,
        // take the active color from the toolbar theme.
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themeContext = ThemeUtils.obtainTheme(this, toolbarTheme);
                activeColor = primaryColor = ThemeUtils.getTextColor(themeContext);
            }
        }
        else
        {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context themeContext = ThemeUtils.obtainTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryColor(themeContext, activeColor);
        }

        // Set colors for the views in the music controls layout
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) { v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) { v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) { tv.setTextColor(activeColor); }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) { tv.setTextColor(activeColor); }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) { v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) { v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) { v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) { v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) { tv.setTextColor(activeColor); }
    }

	private static String getEventName()
	{
		// Returns "audio_event" on every call.
		return "Audio".toLowerCase() + "_event";
    }
}
