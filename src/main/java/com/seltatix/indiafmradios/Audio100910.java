/*
 * Runs a screen for one audio playlist. It builds or loads the playlist, shows it in a
 * RecyclerView, and turns play, pause, skip, shuffle, repeat and seek requests into action intents
 * for a bound AudioService. A playlist that can be expanded is loaded, expanded and saved through
 * Audio100910_PlaylistManager, which answers with local broadcasts; the receiver then takes the
 * manager's shared playlist. Playback state from the audio service also arrives as local
 * broadcasts and updates the title, clock, seek bar, play/pause buttons and list rows. A second
 * bound AudioCacheService handles downloads, and context menu actions use it or set a track as
 * ringtone, notification or alarm sound after the needed grants.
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

/**
 * Serves as the click listener for the transport buttons, the row click listener and the row
 * context menu listener of PlaylistAdapter, so most user input arrives in onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio100910 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper is shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Android system methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in a fixed order. Control listeners, the list and its layout manager come
        // first, then the saved dialog and title state, then the intent's auto-play request, and
        // the playlist last. refreshList and the auto-play checks read recyclerView,
        // layoutManager, autoPlayTrackIndex and autoPlayPending, so those must already be set when
        // the playlist is built. Colors are applied at the end with -1, which makes applyColors
        // take the accent from the toolbar theme.
        super.onCreate(savedInstanceState);

        // This must be set before onStart, which registers all three receivers through it, and
        // before onStop, which unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this); // Local broadcast manager

        setToolbarTitle(R.string.Audio100910_activity_title);

        // Inflate the music controls
        ViewStub properties = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) lets the
        // inflated root keep the id from its own layout. If inflation yields no view, the stub is
        // set to GONE so it takes no space.
        if (properties != null) {
            properties.setLayoutResource(R.layout.music_controls);
            properties.setInflatedId(ViewStub.NO_ID);
            View view = properties.inflate();
            if (view == null) {
                properties.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and kept in fields. updatePlayPauseVisibility does the
        // same lazy lookup, so either path may fill them first.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next, shuffle and repeat are all handled in onClick by view id. A button that is
        // missing from the layout gets no listener and is skipped.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need not trigger
        // a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1 and is looked up only on the first create. The share actions use
        // it for the fallback text that names the app.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore the track info state, if any
        boolean checkFiles = false;
        // Reads back what onSaveInstanceState wrote, so the key strings here must match that
        // method's keys exactly. A saved GettingTrackInfo item means a lookup was running. It sets
        // checkFiles, and checkFiles later makes the playlist load with a max age of 0 instead of
        // one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) checkFiles = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            // setTrackTitle both stores and shows the text, so the saved title appears before the
            // audio service has reconnected.
            if (currentTitle != null) setTrackTitle(currentTitle);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Find out how we got here
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start. After a rotation
            // savedInstanceState is non-null and the index becomes -1, so the same track is not
            // started again. A value of -1 means no explicit track was asked for.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that didn't come from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager isn't loading, either load the expandable playlist file
        // or build the playlist directly from the resources
        if (!Audio100910_PlaylistManager.isBusyLoading(this)) {
            // With the manager idle, the type and file arrays decide the playlist kind. An
            // expandable playlist is requested from its JSON file and arrives later through
            // PlaylistManagerReceiver. A plain one is built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio100910_track_types, R.array.Audio100910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The max age is sent as the MAX_AGE_MILLISECS extra. On a normal start it is 1000
                // × 60 × 60 × 24 = 86,400,000 ms, one day. It is 0 when a track info dialog or a
                // lookup is being restored.
                if (!showingTrackInfo && !checkFiles) {
                    maxAge = 1000L * 60L * 60L * 24L;
                } else {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // For a plain playlist, the expander joins the four parallel resource arrays into
                // one Playlist. It uses the same id string that expandPlaylist gives, and takes
                // shuffle and repeat from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio100910/playlist_31";
                expander = expander.addTracks(this,
                        R.array.Audio100910_track_files,
                        R.array.Audio100910_track_titles,
                        R.array.Audio100910_track_descriptions,
                        R.array.Audio100910_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // refreshList creates the adapter on its first call. It may also start auto-play
                // if the audio service is already bound.
                refreshList();
            }
        } else {
            // While the manager is still busy, a fresh start must still decide whether the menu
            // gets a refresh action. After a recreate those flags came from the bundle instead. If
            // an expansion is running, the spinner is started now, or deferred until the menu
            // exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio100910_track_types, R.array.Audio100910_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio100910_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // On this screen the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The current rotation is stored in displayRotation, which stays -1 if the display is
        // unavailable.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // A -1 argument makes applyColors resolve the accent color from the toolbar theme, not
        // take it from the caller.
        applyColors(-1);
    }

    /**
     * Supplies the audio_main layout for the base class's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The split-out track info helpers (Audio100910StreamResultListener,
    // Audio100910TrackMetadataListener, Audio100910ShowTrackInfoRunnable) reach the activity's
    // private steps through these.
    static void onTrackInfoResult(Audio100910 activity, AudioItem item, TrackInfo info) {
        // No status could be had at all: the failure toast instead of the dialog.
        if (info == null) {
            // The pending fields are cleared first. The error runnable then runs directly on the
            // calling thread and is not posted to the handler.
            endTrackInfoLookup(activity);
            new Audio100910TrackInfoErrorRunnable(activity).run();
        } else {
            // showTrackInfo clears the pending fields too, and it posts the dialog swap to the
            // handler, so the caller's thread does not touch the dialogs.
            activity.showTrackInfo(item, info);
        }
    }

    // Ends the lookup.
    static void endTrackInfoLookup(Audio100910 activity) {
        // Both fields are cleared together. onSaveInstanceState writes GettingTrackInfo only while
        // pendingItem is set, so clearing it keeps a finished lookup out of the saved state.
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    // The filled dialog starts at its top.
    static void resetTrackInfoScroll(Audio100910 activity) {
        // The scroll position is reset to 0. The scrollTo that onPrepareDialog posts then puts the
        // description at its top.
        activity.trackInfoScrollY = 0;
    }

    // Nothing is left to prepare before showDialog: onPrepareDialog fills the dialog from the fields.
    static void beforeShowingTrackInfo(Audio100910 activity) {
    }

    /**
     * Builds the two managed dialogs by id. Android creates each one once and calls
     * onPrepareDialog every time showDialog runs, until removeDialog drops it. That is why
     * removing the progress dialog after each lookup gives the next lookup a fresh dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views. It has no parent because the
                // dialog owns it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo. onSaveInstanceState then
                            // stops saving the dialog as open, and onPrepareDialog stops filling
                            // it.
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case SHOW_GETTING_TRACK_INFO_DIALOG: {
                // An indeterminate spinner stays up while the lookup task runs. showTrackInfo or
                // the error path removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task with mayInterrupt true, clears
                // both pending fields and removes the dialog, so the next request builds a new
                // one. With no task running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            // Any other id goes to the base activity's dialogs.
            default: dialog = super.onCreateDialog(id); break;
        }

        return dialog;
    }

    /**
     * Does two different jobs. For the info dialog it copies the trackInfo fields into the
     * inflated view. For the progress dialog it starts the lookup for pendingItem. So every
     * showDialog(SHOW_GETTING_TRACK_INFO_DIALOG) starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG) {
            // The dialog is filled only while showingTrackInfo is true and the view exists.
            // Otherwise it keeps the text it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                int visibility;
                TextView textView;
                View head_view;
                View line_view;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string, so the title line
                    // is never blank.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section follows the same rule. A null or empty value hides its
                // heading, divider and text together, so the dialog has no empty sections.
                // Example: showTrackInfo sets trackInfoArtist to "", so all three artist views
                // become GONE.
                boolean show_artist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                visibility = show_artist ? View.VISIBLE : View.GONE;
                head_view = trackInfoView.findViewById(R.id.artist_heading);
                if (head_view != null) head_view.setVisibility(visibility);
                line_view = trackInfoView.findViewById(R.id.artist_line);
                if (line_view != null) line_view.setVisibility(visibility);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (show_artist) {
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The album section uses the same rule. showTrackInfo sets trackInfoAlbum to "" in
                // both of its branches, so it only shows for a value restored from a saved bundle.
                boolean show_album = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                visibility = show_album ? View.VISIBLE : View.GONE;
                head_view = trackInfoView.findViewById(R.id.album_heading);
                if (head_view != null) head_view.setVisibility(visibility);
                line_view = trackInfoView.findViewById(R.id.album_line);
                if (line_view != null) line_view.setVisibility(visibility);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (show_album) {
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The year section uses the same rule. showTrackInfo clears trackInfoYear in both
                // branches as well.
                boolean show_year = trackInfoYear != null && trackInfoYear.length() > 0;
                visibility = show_year ? View.VISIBLE : View.GONE;
                head_view = trackInfoView.findViewById(R.id.year_heading);
                if (head_view != null) head_view.setVisibility(visibility);
                line_view = trackInfoView.findViewById(R.id.year_line);
                if (line_view != null) line_view.setVisibility(visibility);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (show_year) {
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The status block is shown when showTrackInfo built it from real lookup data. It
                // is hidden when the lookup gave no data and the field was set to "".
                boolean show_shoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                visibility = show_shoutcast ? View.VISIBLE : View.GONE;
                head_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                if (head_view != null) head_view.setVisibility(visibility);
                line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                if (line_view != null) line_view.setVisibility(visibility);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (show_shoutcast) {
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The description comes from the playlist item itself, not from the lookup, so it
                // can appear even when the lookup failed.
                boolean show_description = trackInfoDescription != null && trackInfoDescription.length() > 0;
                visibility = show_description ? View.VISIBLE : View.GONE;
                head_view = trackInfoView.findViewById(R.id.description_heading);
                if (head_view != null) head_view.setVisibility(visibility);
                line_view = trackInfoView.findViewById(R.id.description_line);
                if (line_view != null) line_view.setVisibility(visibility);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (show_description) {
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the pending layout pass, once the
                        // ScrollView knows its content height. The offset comes from
                        // trackInfoScrollY, which was restored from the bundle or reset to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOW_GETTING_TRACK_INFO_DIALOG) {
            // A live stream is queried with StreamInfoTask2 only if its uri differs from
            // lastBadHtml. If the uri equals lastBadHtml, no task runs and showTrackInfo gets
            // TrackInfo.empty(), which it shows as the item title with no status block.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        // The listener holds both the activity and the item, so the result is
                        // shown against the item that was asked for, even if pendingItem changes
                        // later.
                        StreamInfoTask2.ResultListener trackInfoListener = new Audio100910StreamResultListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(trackInfoListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    return;
                }

                // Other items use a metadata listener. Bundled assets are read through
                // AssetInfoTask from a file descriptor, and remote items through StreamInfoTask
                // from their uri.
                pendingItem = item;
                TrackInfoListener trackInfoListener = new Audio100910TrackMetadataListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Asset paths are relative to the playlist folder. Folder "music" and uri
                        // "a.mp3" open "music/a.mp3". A null or empty folder leaves the uri as it
                        // is.
                        String prefix = playlist != null ? playlist.folder : null;
                        if (prefix != null && !"".equals(prefix)) uri = prefix + "/" + uri;
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio100910TrackInfoErrorRunnable(this));
                        }
                    }
                } else {
                    StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                    pendingTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            } else {
                // There is nothing to look up, for example when the spinner is shown again after
                // its lookup ended. It is removed on the next handler turn instead of staying on
                // screen.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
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
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a lookup is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView only while the info dialog
        // is open. Otherwise no TrackInfoScrollY is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step. The
     * flag and null checks stop a repeated onStart from binding or registering twice. The player
     * type comes from PodcastPreferences on every start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            // The PLAYER_TYPE extra carries the same value that onClick and the download-and-play
            // intent send.
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service reference is filled in its connection callback. Until then, the
        // download and erase actions send intents to the service instead of calling it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Attach the receiver for broadcasts from the audio service
        if (audioReceiver == null) {
            // Playback state, now-playing text, position, track changes and errors all arrive
            // here. AudioServiceReceiver drops them unless the bound service plays this playlist.
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Attach the receiver for broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            // The ringtone service reports success or failure on these two actions.
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Attach the receiver for broadcasts from PlaylistManager
        if (playlistReceiver == null) {
            // These are the playlist manager's replies for this screen's own action prefix. Their
            // handling is in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop dropped the seekBar reference, so updateSeekBar looks it up again here and syncs
        // the controls with the service.
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache sync task, unbinds both
     * services and unregisters the receivers. The seekBar and trackTitleView references are
     * dropped, so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is sent only while the manager is not already saving. savePlaylist publishes the
        // current playlist as the manager's shared playlist before it asks for the save.
        if (playlistExpandable) {
            if (!Audio100910_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is also cleared so the next onStart binds again. audioService keeps its
        // old reference until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up lazily, so clearing them makes the next setTrackTitle and
        // updateSeekBar call find fresh views.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed, and refreshSpinning is cleared so onCreateOptionsMenu does not
        // start it again.
        stopRefreshAnimation();
    }

    /**
     * Saves the list scroll position, the playlist state and the current track. It also resets
     * configChanging, which onRetainCustomNonConfigurationInstance sets during a configuration
     * change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status. EXPANDED runs the expansion again, and SAVED reloads the file with the one-day max
     * age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio100910_PlaylistManager.readStatus(this);
            // Both paths answer later through PlaylistManagerReceiver, which replaces the playlist
            // and redraws the list.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60L * 60L * 24L;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Cancels a running info lookup so it does not report to a destroyed activity. The services
     * were already unbound in onStop, so only the reference is dropped here.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Interface method implementations
     */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A delayed ad request is sent to the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Maps the control ids to service actions. Play, pause and stop need the bound service. Prev
     * and next drive the service only while it plays this playlist. Otherwise they just move the
     * list's own current track and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play first gives this playlist to the service. It then starts it at the list's
                // current index, or at 0 with no playlist, so playback begins at the row the list
                // marks.
                if (audioService != null) {
                    // Start playback
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = buildEventName();
                    String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100910");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause playback
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also checks that audioService is not null, and the intent
                // below needs it.
                if (isPlayingThisPlaylist()) {
                    // Have the service play the previous track
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move the list's current track back
                        PlaylistAdapter adapter;
                        // Only the local playlist moves here. The adapter then redraws so the rows
                        // show the new current track.
                        playlist.previous();
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Have the service play the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Move the list's current track forward
                        PlaylistAdapter adapter;
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states. SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL. Each change is saved and shown as a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, saving the new mode and
                // showing its toast each time. Any other value leaves the mode unchanged.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * Starts the tapped row through playTrack and logs a Play event under the Audio category.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, such as the -1 a RecyclerView reports when a row has no
        // adapter position.
        if (position < 0) return;

        playTrack(position);

        String eventName = buildEventName();
        String title = getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100910");
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id.
     * onContextItemSelected reads both back from those two values. An invalid position gets no
     * entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_SHOW_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // Without an item the menu gets a generic header and no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone, notification and alarm entries depend on the show flags set in the field
            // list. The ringtone entry also needs a device with a phone.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action, and the item id is the playlist position set in
     * onCreateItemContextMenu. A position of -1 and any unknown group go to the base class. Every
     * group handled here returns true, even when its checks stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case GROUP_SET_RINGTONE: {
                    if (showRingtoneMenu) {
                        // On Android M and later, setting a system sound needs the write-settings
                        // grant first. Without that grant the user is sent to the settings screen,
                        // and onActivityResult continues the request. Before M canWriteSettings
                        // returns true, so the storage permission check comes next.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_SOUND, position);
                        } else {
                            requestWriteSettingsThenSet(RINGTONE_SOUND, position);
                        }
                    }
                    break;
                }
                case GROUP_SET_NOTIFICATION_SOUND: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsThenSet(NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case GROUP_SET_ALARM_SOUND: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsThenSet(ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case GROUP_SHARE: {
                    if (showShareMenu) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // The share text comes from describeItem. An empty result is
                                // replaced by the listening_to string with the app name.
                                String stringToSend = describeItem(audioItem);
                                if (stringToSend.length() == 0) {
                                    stringToSend = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                // Create the share intent
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The info lookup starts indirectly. pendingItem is set, and showing the progress
                // dialog calls onPrepareDialog, which starts the task for that item.
                case GROUP_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // Both play groups do the same thing: start the row and log a Play event.
                case GROUP_PLAY_THIS_TRACK_AND_DOWNLOAD:
                case GROUP_PLAY_THIS_TRACK: {
                    playTrack(position);

                    String eventName = buildEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio100910");
                    break;
                }
                // Only downloadable items that are not live streams are downloaded. With the cache
                // service unbound, a DOWNLOAD intent with AUTOPLAY false is sent to it. Otherwise
                // the bound service is asked directly.
                case GROUP_DOWNLOAD_THIS_TRACK: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent(
                                            "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.requestDownload(item.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Builds a PLAY intent for AudioService that carries the position, playlist id,
                // manager prefix, title and a PendingIntent that reloads the playlist file. That
                // intent is wrapped in a PendingIntent and given to the cache service with
                // AUTOPLAY true as its autoplay intent.
                case GROUP_PLAY_THIS_DOWNLOADED_TRACK: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // Android treats PendingIntents with equal intents and the same
                                // request code as one, so distinct codes keep these from being
                                // merged.
                                int requestCode = IdGenerator.next();
                                Playlist pl = playlist;
                                String itemTitle = item.title;
                                Intent intent = new Intent(
                                        "com.seltatix.indiafmradios.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
                                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", pl.id);
                                }
                                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100910_PlaylistManager.actionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    intent.putExtra("com.seltatix.indiafmradios.extra.TITLE", itemTitle);
                                }
                                // The load intent names the same JSON file that loadPlaylistFile
                                // and savePlaylist use.
                                Intent loadIntent = Audio100910_PlaylistManager.createLoadIntent(this, "Audio100910_playlist.json");
                                PendingIntent loadPending = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent playIntent = PendingIntent.getService(this,
                                        requestCode, intent, 0);
                                // A null PendingIntent means nothing can be started, so the user
                                // sees an error toast instead.
                                if (playIntent != null) {
                                    if (cacheService == null) {
                                        intent = new Intent(
                                                "com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                                        intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    } else {
                                        cacheService.download(item.uri, false, true, playIntent);
                                    }

                                    String eventName = buildEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio100910");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // The cached file for the row's uri is deleted, through the bound service or with
                // a DELETE intent when the service is not bound.
                case GROUP_ERASE_THIS_DOWNLOADED_TRACK: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.seltatix.indiafmradios.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Stopping a download needs the bound cache service; there is no intent path for
                // it.
                case GROUP_STOP_DOWNLOAD_THIS_TRACK: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Pause, stop and rewind act on the service only when the row is the current track
                // of the service's playlist and that playlist matches this one. The local
                // needsNewService holds that test.
                case GROUP_PAUSE_THIS_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean needsNewService;
                        needsNewService = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (needsNewService) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            // Pause playback
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                case GROUP_STOP_THIS_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean needsNewService;
                        needsNewService = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (needsNewService) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);

                            // Stop playback
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // If the row is the playing track, the service seeks to 0. In either case the
                // cache's stored progress for the uri is set to 0 when the cache is bound, and the
                // rows are redrawn. With no match and no cache service, nothing changes and
                // nothing is redrawn.
                case GROUP_REWIND_THIS_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean needsNewService;
                        needsNewService = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (needsNewService) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needsNewService = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                needsNewService = true;
                            } else {
                                needsNewService = false;
                            }
                        }

                        if (needsNewService) {
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Share is pinned to the toolbar with its icon when showShareAction is set, and removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item exists only when needRefreshAction is set, which happens for expandable
        // playlists. refreshItem is kept so the spinner can be driven, and a spin that
        // startRefreshAnimation deferred because the menu did not exist starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar and overflow items. Anything left unhandled goes to the base class. The
     * two shuffle cases change the mode but leave handled false, so the base class sees those
     * items as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The repeat items count as handled only when a playlist exists. Without one, the mode
            // is not changed here and the base class gets the item.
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
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first, so restoreListPosition can scroll back once the
            // expanded playlist arrives through PLAYLIST_EXPANDED.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                String eventName = buildEventName();
                String title = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio100910");

                handled = true;
                break;
            }
            // The share text is chosen in order. If the service has a track, its now-playing text
            // is used, plus the uri for remote items. Otherwise the list's current item goes
            // through describeItem. Otherwise the app name is used.
            case R.id.share: {
                String stringToSend = "";
                // Example: now-playing "Song" on a remote item gives the listening_to string with
                // "Song", then a space, then the item uri. A title equal to no_track is skipped,
                // so only the uri is sent.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        stringToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (stringToSend.length() > 0) stringToSend += " ";
                        stringToSend += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    stringToSend = describeItem(audioItem);
                } // else stringToSend remains ""
                if (stringToSend.length() == 0) {
                    stringToSend = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Create the share intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToSend);

                startActivity(shareIntent);

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Checks the submenu entries that match the current modes. Any repeat value other than OFF,
     * ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem whichItem;
        SubMenu subMenu;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                whichItem = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (whichItem != null) {
                    whichItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    default: id = R.id.repeat_mode_off; break;
                }
                whichItem = subMenu.findItem(id);
                if (whichItem != null) {
                    whichItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind that setSoundWithPermission passed: RINGTONE_SOUND,
     * NOTIFICATION_SOUND or ALARM_SOUND. On a grant, the stored track index is set as that kind of
     * sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending kind and index are cleared after every result, granted or refused, and also
        // for codes the base class handled.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs on return from the write-settings screen. If the grant was given and a request is
     * pending, the storage permission step continues. If it is still refused, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Events
     */

    private void playTrack(int position) {
        // Sets the list's current index even when no service is bound. If the adapter has an item
        // at the position and the service exists, the service gets this playlist and a PLAY intent
        // for that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up again on the next setTrackTitle.
            trackTitleView = null;
            // If the connection was lost, the play intent is also used to bind again. When still
            // bound, the seek bar is synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies service broadcasts to the controls. It runs on the main thread through the local
     * broadcast manager.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before the action is examined, so this
            // screen's controls only follow its own playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                int which = intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the STATE extra must carry
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and the clock, shows the play button and stops
                    // blinking. A real title is blanked, but the no_track text is left as it is.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // While Preparing, the pause button is shown and the clock reads 0:00 until
                    // position updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused starts the blinker, which flips the clock's visibility on each tick.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        // Update the play/pause shown
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, so the row for the current track can show
                // the new state.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // Position updates are applied only while the seek bar reference is held; onStop
                // clears it.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Change the title to the now playing text
                String nowPlayingText = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and a real title is already shown, so a stopped player does not bring back the
                // old track's text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.seltatix.indiafmradios.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager's replies. Loaded and expanded playlists come from getSharedPlaylist and
     * get the current modes and the service's current track before they are shown. A file that
     * could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;

            String action = intent.getAction();

            if ("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or already plays this one
                boolean needsNewService = true;
                // Because && binds tighter than ||, the test is audioService == null || (has
                // playlist && not matching). Example: service null → false; service playlist null
                // → true; service playlist matching the old list → true; a different playlist →
                // false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    needsNewService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null shared playlist leaves the screen unchanged.
                Playlist pl = Audio100910_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track and player state onto the new list, and
                    // gives the list to the service when their playlists match.
                    updatePlaylistWithDownloads(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if (needsNewService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are synced with the service, and a paused service of this
                    // playlist starts the blinking clock.
                    updateSeekBar();
                    // Update the play/pause shown
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Uses the same hand-over test as the loaded case. The expanded playlist is not
                // saved here, because the EXPAND request already asks for a save.
                boolean needsNewService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    needsNewService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio100910_PlaylistManager.getSharedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistWithDownloads(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needsNewService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.seltatix.indiafmradios.Audio100910.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses are ignored.
                // valueOf throws for a status name that PlaylistStatus does not define.
                String statusString = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean update = "com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action);

            if (update) {
            } else if ("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A backColor of -1 leaves the controls' background untouched. A titleColor of -1 makes
     * applyColors fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int titleColor) {
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor); // This will be the toolbar color
            }
        }

        applyColors(titleColor);
    }

    /**
     * private methods - show children
     */

    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Ends the lookup, then swaps the spinner for the info dialog on the handler.
        pendingTask = null;
        pendingItem = null;

        // With no handler, nothing is shown, and the spinner stays until the user cancels it.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(SHOW_GETTING_TRACK_INFO_DIALOG);
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The song title goes after a blank line. Example: item "Radio One" and
                        // song "Song A" give "Radio One", two line separators, then "Song A". An
                        // empty song title leaves "Radio One" alone.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
                        // A non-zero status selects the online string. Listener counts, peak,
                        // maximum and bitrate then follow, each on its own line.
                        trackInfoShoutcast = getString(
                                trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + newline + getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + newline + getString(
                                R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        // TrackInfo.empty() or null gives only the item title. The empty status
                        // block hides that section in onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Keeps one Toast and resets its text. Repeated mode changes update the same toast instead of
     * queuing several.
     */
    private void showToast(String message) {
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

    /**
     * private methods - show for permissions
     */

    private void setSoundWithPermission(final int type, final int position) {
        // Stores the sound kind and track index for the permission callbacks. Without
        // WRITE_EXTERNAL_STORAGE, it either explains first, when Android suggests a rationale, or
        // asks directly, with the kind as the request code. With the permission, it maps the kind
        // to a RingtoneManager type, applies it now and clears the pending fields.
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int msgId;
                msgId = R.string.file_save_permission_request;
                showPermissionDialog(getString(msgId),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the stored field, because
                                        // the dialog answers later, after this method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio100910.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Negative, any other button and cancel all drop the pending
                                    // request, so a later result cannot apply it.
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Kinds other than the three sound codes do nothing but clear the pending fields.
            switch (type) {
                case RINGTONE_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(final int type, final int position) {
        // The positive button opens the system write-settings screen for this app's package. The
        // result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Data sources for the base activity
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics gets the same title string that the toolbar shows.
        return getString(R.string.Audio100910_activity_title);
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
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the "material"
        // key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        String []arr = getResources().getStringArray(R.array.activity_000_classes);
        return arr;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns listening_to with a one-line description of the item. With a title, any album,
     * artist and year present go in parentheses in that order, joined by commas. Examples: "Song",
     * album "LP", year "1999" gives "Song (LP, 1999)"; "Song" with only artist "X" gives "Song
     * (X)".
     */
    private String describeItem(AudioItem item) {
        String result = "";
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
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also get their uri, so the shared text carries a playable link.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Without a title the uri alone is used. With neither, an empty string is formatted into
        // listening_to.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    static private String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    /**
     * True only when both references exist and the list matches the service's playlist. Receivers,
     * the seek listener and the controls all use it as the "this screen is playing" test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state; read-only media fail.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when the uri differs from lastBadHtml. A null uri counts as not new, so such a stream
     * skips the network lookup.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Telephony is assumed when no TelephonyManager is available. Only a manager that reports
     * PHONE_TYPE_NONE hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        // With no manager to ask, the device is treated as having a phone.
        return true;
    }

    /**
     * Before Android M there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Gives the label used in the error toasts. It is called only with the three RingtoneManager
     * types that setRingtoneOrSound receives.
     */
    private String soundTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type throws IllegalArgumentException rather than returning a wrong
                // label.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(res);
    }

    /**
     * A -1 argument asks for the toolbar theme's text color. If the theme attribute does not
     * resolve, the previous accentColor stays.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int headerStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (headerStyle != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, headerStyle));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // dimColor starts as the accent and becomes the theme's secondary color when the toolbar
        // theme resolves. The accent goes on the play, pause, prev and next buttons and both time
        // texts; dimColor goes on the shuffle and repeat indicators.
        dimColor = this.accentColor;
        int headerStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (headerStyle != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, headerStyle), this.accentColor);
        }

        // Set accentColor on controls that use the accent color
        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set dimColor on the indicator icons
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and for
     * ringtones a phone-capable device. The first failure shows a toast naming the sound kind and
     * stops.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            String soundType = soundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                boolean livestream = item.type.isLiveStream();

                if (livestream) {
                    String soundType = soundTypeLabel(type);
                    String message = getString(R.string.unable_to_set_live_stream, soundType);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                String message;
                // A ringtone needs a phone; notification and alarm sounds are allowed on any
                // device.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist folder for asset paths and the
                // type. Its result comes back on the broadcasts that SetRingtoneReceiver listens
                // for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * private data - state values and sources and acquisitions
     */

    // State values

    private int toolbarColor;

    /**
     * Dialog ids for showDialog. They must differ from each other and from any ids the base class
     * uses.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_GETTING_TRACK_INFO_DIALOG = 3;

    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes for the sound kinds
    private static final int RINGTONE_SOUND = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    private LocalBroadcastManager broadcastManager;

    /**
     * The last text given to setTrackTitle. It is saved as StatusText and compared against
     * no_track to decide whether a real title is shown.
     */
    private String currentTitle;

    // our structures
    private Playlist playlist; // Tracks we're playing

    // Datastore for context menu dialogs
    AudioItem pendingItem; // item we're getting track info for
    /**
     * Set while a lookup runs. The spinner's cancel and onDestroy cancel it through this field.
     */
    TrackInfoTask pendingTask; // The asynctask that's getting it
    int trackInfoScrollY; // Position of the scrollview on the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by hasNewHtml and kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * onPrepareDialog fills the info dialog only while this is true, and onSaveInstanceState saves
     * the scroll offset only then.
     */
    boolean showingTrackInfo; // Set to true while showing track info dialog
    private View trackInfoView; // View used in track info dialog
    private TrackInfoTask infoTask;
    private CacheSyncTask cacheTask;

    /**
     * True when the playlist goes through the manager. It drives the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when a spin was asked for before the refresh item existed. onCreateOptionsMenu then
     * starts it.
     */
    private boolean refreshSpinning;
    /**
     * Set on a fresh start that did not come from the notification. It is cleared once the service
     * and the playlist have both been checked.
     */
    private boolean autoPlayPending;

    /**
     * The sound kind and track index of a request waiting on a permission or the settings screen.
     * -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list and its layout manager are set once in onCreate. saveListPosition and
     * restoreListPosition read the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Starting colors used until applyColors resolves the theme colors.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff; // Default color for dimmed icons
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;

    private AudioCacheService cacheService;
    /**
     * Set and cleared only in the cache connection callbacks.
     */
    boolean cacheBound;

    /**
     * serviceBound means the connection was delivered. serviceBinding means a bindService call is
     * pending or done, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Context menu group ids. onContextItemSelected switches on them, so each must be unique.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;

    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Groups for download and per-track playback actions, handled in onContextItemSelected.
     * onCreateItemContextMenu adds no entries with them.
     */
    private static final int GROUP_PLAY_THIS_DOWNLOADED_TRACK = 11;
    private static final int GROUP_DOWNLOAD_THIS_TRACK = 12;
    private static final int GROUP_STOP_DOWNLOAD_THIS_TRACK = 13;
    private static final int GROUP_PLAY_THIS_TRACK = 14;
    private static final int GROUP_PLAY_THIS_TRACK_AND_DOWNLOAD = 15;
    private static final int GROUP_PAUSE_THIS_TRACK = 16;
    private static final int GROUP_STOP_THIS_TRACK = 17;
    private static final int GROUP_REWIND_THIS_TRACK = 18;
    private static final int GROUP_ERASE_THIS_DOWNLOADED_TRACK = 19;

    /**
     * The app name string id, -1 until onCreate looks it up.
     */
    int appNameId = -1;

    /**
     * Null while the menu has not been created or has no refresh action. startRefreshAnimation
     * then defers the spin.
     */
    private MenuItem refreshItem;

    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. Dialog work from lookup
     * callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The single Toast reused by showToast.
     */
    private Toast toast = null;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean configChanging;

    /**
     * The rotation read in onCreate, -1 if the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * Each tick flips the current-time view between visible and invisible, so the clock blinks
     * while paused. It does nothing until currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * An explicit track to auto-play from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Keeps the cache states of the playlist items in line with the files and the player
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        // Outer-Class Object Reference
        Audio100910 activity;

        /**
         * Goes through the playlist in the background and stops early when cancelled. Records
         * marked downloaded lose the flag when storage or the file is gone; DOWNLOADED records get
         * the flag back if the file exists, or fall to NONE. QUEUED items are sent for download
         * when downloads are allowed. The service's current track is marked PLAYING, STREAMING or
         * PAUSED, and other PLAYING or STREAMING rows become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] data) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean needsNewService;
                    needsNewService = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = needsNewService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // within one item.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri;
                            boolean match;

                            uri = item.uri;
                            match = item.isSameAs(currentItem);

                            // Check that downloaded files still exist
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Download if needed
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that cannot be downloaded stay QUEUED
                                    // and are not requested.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!needsNewService || !match)) {
                                    // Set the correct playback state to match the audio player
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only a row that matches the current item of this playlist gets a
                            // live playback state.
                            if (needsNewService && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run and no playback
                    // state is set.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri;
                            uri = item.uri;

                            // Check that downloaded files still exist
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService;
                cacheService = activity.cacheService;

            }

            return changed;
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object changedObject) {
            // doInBackground returns a Boolean in both branches, so this cast gets a value to
            // unbox.
            boolean changed = (Boolean)changedObject;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Service connections
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder and syncs the two playlists. An empty service playlist
        // gets this one; a matching service playlist replaces the local list so both share one
        // object. Then any pending auto-play is started, and the mode icons are refreshed.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            // The reference from the binder may yield null, so the steps below check audioService
            // before use.
            audioService = (AudioService) theBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Update the play/pause shown
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service playlist takes this list, with playback not set to start
                // on its own.
                if (serviceList == null || serviceList.size() == 0) {
                    // Re-associate if no playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(serviceList)) {
                    // Restore from service's playlist
                    playlist = serviceList;
                    // playlist now refers to the service's object. Index and mode changes made
                    // through either reference are seen by both, and the adapter is pointed at it.
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                } // else service is not playing  our playlist

                // An explicit AutoPlayTrack index wins over the plain pending flag. Both branches
                // clear autoPlayPending, so refreshList will not start a second track for the same
                // launch. As in refreshList, a track starts only when the service is stopped, or
                // paused on another playlist.
                boolean mayStart = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared here. audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Pause is shown only when playing is true and the service plays this playlist; in every other
     * case play is shown. When both buttons exist, one is visible and the other is GONE.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean playVisible = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the cache service from the binder, sets its current file name and asks it to load and
     * merge this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) theBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100910_cache.dat");
        }
        // infoTask is cleared together with the flag when the cache service goes away.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Polls the position once a second while the service plays. It stops posting itself once
     * playback stops or onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 shows 0:00 on the clock.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the text for onSaveInstanceState, then shows it if the title view can be found.
     */
    private void setTrackTitle(String text) {
        currentTitle = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Looks the view up lazily; a null view silently drops the text.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Sends a LOAD request to the manager with the playlist file and the max age.
     * PlaylistManagerReceiver handles the loaded and not-loaded replies.
     */
    private void loadPlaylistFile(long oldFileMillisecs) {
        Intent intent = new Intent(
                "com.seltatix.indiafmradios.Audio100910.PlaylistManager.action.LOAD",
                null, this, Audio100910_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100910_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", oldFileMillisecs);
        this.startService(intent);
    }

    /**
     * Publishes the playlist as the manager's shared playlist, then sends the SAVE request for the
     * same file name that LOAD reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.seltatix.indiafmradios.Audio100910.PlaylistManager.action.SAVE",
                null, this, Audio100910_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100910_playlist.json");
        Audio100910_PlaylistManager.setSharedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Sends an EXPAND request to rebuild the playlist from the four resource arrays, with the same
     * id and modes as the plain build in onCreate, and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED. The spinner runs until then or until ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.seltatix.indiafmradios.Audio100910.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio100910_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio100910/playlist_31";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander gets no tracks here. The manager receives the resource array ids in the
        // intent extras.
        Playlist pl = expander.build();

        // This playlist is published before the service starts, so the manager already holds it
        // when the EXPAND request is handled.
        Audio100910_PlaylistManager.setSharedPlaylist(pl);

        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio100910_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio100910_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio100910_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio100910_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100910_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view. With no item yet, refreshSpinning is set so
     * onCreateOptionsMenu starts the spin later. After a successful start refreshSpinning is
     * false.
     */
    private void startRefreshAnimation() {
        boolean create = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // Start once the refresh item exists
            create = true;
        }
        refreshSpinning = create;
    }

    /**
     * Collapses the spinner if it exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on its first call, with this activity as context, click listener and
     * context menu listener; after that it only swaps the playlist. It then scrolls to the saved
     * position and handles auto-play once the service is bound. An explicit index wins over the
     * plain flag, which starts track 0. Without a bound service the auto-play fields stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // The adapter is created once. Later calls keep its state and only change its data.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio100910);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Autoplay if appropriate - see if we match the service's playlist
        if (playlist != null && audioService != null) {
            // A track starts only when the service is stopped, or paused on a different playlist.
            // A service playing or paused on this playlist is not interrupted.
            if (autoPlayTrackIndex >= 0) {
                boolean needsNewService;
                needsNewService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !needsNewService) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean needsNewService;
                needsNewService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !needsNewService) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is already false and the clear below is
                // skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle & Repeat routines
     */

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the icon with the accent color. Every other mode sets the plain shuffle
        // drawable and the dim color.
        ImageButton imageButton;
        int color;

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon dim, ONE_TRACK the repeat-one icon in the accent color, and
     * ALL_TRACKS the repeat icon in the accent color. Any other value gets the dim repeat icon and
     * returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView;
        int color;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and stores
     * REPEAT_MODE. getRepeatMode reads that stored value first. commit writes the preference
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it when the new mode is SHUFFLE. The same is
     * done for the service's list, then the choice is stored as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled only when hasSameOrder reports a different order from the
        // local list, so a list that already has the local order is not shuffled again.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // Don't re-shuffle if it's still the same order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !serviceList.hasSameOrder(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Accessors part of Playlist, but requires a Context and Resources
     */

    private Playlist.RepeatMode getRepeatMode() {
        // First, use the user's saved preference, if any
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        // Otherwise, use the one from the playlist, or the audio service, or a default value
        if (mode == null) {
            // loadSavedRepeatMode falls back to OFF, so it returns null only when getAppPrefs
            // returns null. These branches run only in that case.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        // The same holds for shuffle. loadSavedShuffleMode defaults to SEQUENTIAL, so these
        // fallbacks apply only without a preferences object.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named private preferences file that holds REPEAT_MODE and PLAYLIST_MODE for this screen.
     */
    private SharedPreferences getAppPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * An empty file yields OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs;
        prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws for a stored name that RepeatMode does not define.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs;
        prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }


    /**
     * Reads the listIndex that saveListPosition stored in this activity's own preferences. A
     * missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        // Restore the last list position
        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, the playlist's player state and its current index. If no
     * row is fully visible, -1 is stored as 0.
     */
    private void saveListPosition() {
        // Save the list position
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Carries the service's playback position onto a newly loaded playlist and gives the playlist
     * to the service. If the service holds a playlist that does not match, the method returns
     * early and the service is left untouched.
     */
    private void updatePlaylistWithDownloads(Playlist playlist_to_update) {
        if (audioService != null && playlist_to_update != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (serviceList != playlist_to_update) {
                    if (!serviceList.matches(playlist_to_update)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The old index is kept if it points at the service's current item. Otherwise
                    // the item is searched for, first as an item and then by uri. Example: index
                    // -1 and a current item whose uri sits at row 5 of the new list give index 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist_to_update.indexOf(item);
                            if (index == -1) {
                                index = playlist_to_update.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist_to_update.isValidIndex(index)) {
                        playlist_to_update.setCurrentIndex(index);
                    }
                }
                // The service's state is copied, so saveListPosition records the real player
                // state.
                playlist_to_update.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist yet, so the new list becomes the
            // service's playlist.
            audioService.setPlaylist(playlist_to_update);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service plays this playlist, it sets the
     * maximum to the duration, fills the title if it is empty or no_track, and shows position and
     * duration, with -1 shown as 0:00. It also starts the one-second progress loop while playing,
     * installs a seek listener and syncs the buttons. Otherwise everything resets to no_track and
     * 0:00, and the rows are redrawn.
     */
    private void updateSeekBar() {
        int duration, position;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                // Enable the seek bar and set the title
                seekBar.setEnabled(true);
                // Without a track, only the progress is reset. The bar stays enabled and the title
                // is kept.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || currentTitle == null
                            || currentTitle.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The polling loop is started only while the service plays. A paused track
                    // keeps its shown position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call, so only one stays attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek. The setProgress calls from broadcasts and polling
                        // fire this with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            boolean needsNewService;
                            needsNewService = (isPlayingThisPlaylist());

                            if (needsNewService) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // The buttons are synced with the service's real playing state rather than the
                // broadcast that led here.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Disable the seek bar and reset the display
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinker and leaves the clock visible. It does nothing until currentTimeView has
     * been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
