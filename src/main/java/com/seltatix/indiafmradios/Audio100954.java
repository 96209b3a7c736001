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

public class Audio100954 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Runs off the UI thread and makes each playlist item's cache record agree with the file
     * system and the player. It reads the activity's playlist, cacheService and audioService
     * fields directly. It returns true when any record was rewritten, and onPostExecute redraws
     * the list only in that case. onStop cancels the running instance through the cacheSyncTask
     * field.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * Set once by the constructor; every check reads the live activity fields through this
         * reference, so a service unbound mid-run is seen on the next access.
         */
        Audio100954 activity;

        @Override
        protected final Boolean doInBackground(Object... aobj)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is examined and false is
            // returned, so the list is not redrawn.
            if(currentPlaylist != null && activity.cacheService != null)
            {
                // Storage and download permission are sampled once per run, so every item in one
                // pass is judged against the same two answers.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    // When the service holds a different playlist, the service's current item is
                    // not consulted; AudioItem.empty() is compared instead, and the
                    // playback-status block further down also requires isCurrentPlaylist before it
                    // writes anything.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancel(true) from onStop ends
                    // the scan after the current item instead of finishing the whole list.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem == null)
                            continue;
                        String s = audioitem.uri;
                        boolean isCurrentItem = audioitem.isSameAs(currentItem);
                        if(activity.cacheService.hasItem(s))
                        {
                            CacheItem cacheitem = activity.cacheService.getCacheItem(s);
                            // A record flagged as downloaded whose file is gone, or whose storage
                            // is not available, has its flag cleared. For example, if storage is
                            // unmounted, every downloaded item loses its flag in this pass.
                            if(cacheitem.downloaded)
                            {
                                if(!(storageReady && activity.isCachedFileAvailable(cacheitem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(s, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in state DOWNLOADED without the flag is settled one way
                                // or the other: the flag is set if the file exists, otherwise the
                                // state drops to NONE. Both outcomes count as a change.
                                if(storageReady && activity.isCachedFileAvailable(cacheitem.fileName))
                                    activity.cacheService.setItemFlag(s, true);
                                else
                                    activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // The status is read from the record fetched above, not fetched again,
                            // so it reflects the record as it stood before the flag or status
                            // writes just made.
                            CacheItem.CacheState status = cacheitem.state;
                            // Queued items start downloading only when downloads are allowed, and
                            // only if they are cacheable and not live streams. A download request
                            // does not set changed, so it alone does not redraw the list.
                            if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
                            {
                                if(audioitem.isCacheable() && !audioitem.type.isLiveStream())
                                    activity.cacheService.requestDownload(audioitem.uri);
                            } else
                            if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current item on this playlist is moved to STOPPED, so
                                // a track that was playing before a switch no longer shows as
                                // active.
                                activity.cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the service's current item the record is overwritten from the
                        // player: playing and streaming gives STREAMING, playing gives PLAYING,
                        // and paused gives PAUSED. If the player is neither playing nor paused,
                        // continue leaves the record and the changed flag untouched.
                        if(isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newStatus;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    newStatus = CacheItem.CacheState.STREAMING;
                                else
                                    newStatus = CacheItem.CacheState.PLAYING;
                            } else
                            {
                                if(!activity.audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(s, newStatus);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without a bound audio service only file consistency is checked; queued
                    // downloads are not started and no playback status is written.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if(audioitem1 == null)
                            continue;
                        String s1 = audioitem1.uri;
                        if(activity.cacheService.hasItem(s1))
                        {
                            CacheItem cacheitem1 = activity.cacheService.getCacheItem(s1);
                            if(cacheitem1.downloaded)
                            {
                                // A downloaded record whose file is still present needs nothing,
                                // and continue skips the changed flag below.
                                if(storageReady && activity.isCachedFileAvailable(cacheitem1.fileName))
                                    continue;
                                activity.cacheService.setItemFlag(s1, false);
                            } else
                            {
                                // Records that are neither flagged nor in state DOWNLOADED are
                                // skipped unchanged.
                                if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(storageReady && activity.isCachedFileAvailable(cacheitem1.fileName))
                                    activity.cacheService.setItemFlag(s1, true);
                                else
                                    activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // onPostExecute runs on the UI thread. The redraw is skipped when the task was
            // cancelled, when nothing changed, or when the list view is not set.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask(Audio100954 audio100954)
        {
            super();
            activity = audio100954;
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
     * Mirrors audio-service broadcasts onto the player controls. Every broadcast is dropped unless
     * the service is bound and its playlist matches this screen's playlist, so events about
     * another playlist leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isCurrentPlaylistPlaying())
                return;
            if("com.seltatix.indiafmradios.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.seltatix.indiafmradios.extra.STATE");
                intent.getIntExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for null or any other text.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                default:
                    break;

                // Preparing shows the now-playing text, switches to the pause button, stops the
                // blinking and resets the progress to 0:00 before the new track has a position.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    showCurrentTimeView();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // On Stopped the title is blanked unless it already shows the no_track text, so
                // that text is kept when it is displayed.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    showCurrentTimeView();
                    if(statusText != null && !statusText.equals(getString(com.seltatix.indiafmradios.R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    showCurrentTimeView();
                    break;

                // Paused switches back to the play button and starts blinking the current-time
                // label; a later Preparing, Stopped or Playing state calls showCurrentTimeView,
                // which stops the blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                // After any state change the whole list is redrawn so that rows can show the new
                // state. recyclerView is assigned in onCreate and is read here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position extra is used both as the seek bar progress and as the time
                    // text. updatePlayerUi sets the bar's maximum from getDuration, so both values
                    // are meant to share one unit.
                    int i = intent.getIntExtra("com.seltatix.indiafmradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            if("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.seltatix.indiafmradios.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is blanked
                // when the service reports Stopped and the title is not showing no_track, matching
                // what the Stopped state does.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.seltatix.indiafmradios.R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(com.seltatix.indiafmradios.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED".equals(action))
                return;
            if("com.seltatix.indiafmradios.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.seltatix.indiafmradios.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio100954_PlaylistManager
     * and swaps the manager's current playlist in as this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service is bound and either has no playlist or holds one matching
                // the playlist being replaced. Service null gives false; service playlist null
                // gives true; matching gives true; any other playlist gives false. It is computed
                // before playlist is reassigned, so it compares against the old list.
                boolean flag = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the loaded playlist gets the stored user
                // choice. getRepeatMode and getShuffleMode consult the preferences before any
                // playlist field.
                Playlist.RepeatMode e = getRepeatMode();
                Playlist.ShuffleMode d = getShuffleMode();
                Playlist loaded = Audio100954_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = e;
                    playlist.shuffleMode = d;
                    // syncServicePlaylist hands the list over only if the service's list matches
                    // or is absent. When flag is true, the list is also handed over again below,
                    // whatever syncServicePlaylist decided.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager. The expanded
                    // branch does not save here, because expandPlaylist already asked the manager
                    // to save after expanding.
                    savePlaylist();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // After a reload the blinking is restarted when the service is paused on this
                    // playlist, because the new list view would otherwise show a steady time
                    // label.
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }
            if("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean flag = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode e1 = getRepeatMode();
                Playlist.ShuffleMode d1 = getShuffleMode();
                Playlist expanded = Audio100954_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = e1;
                    playlist.shuffleMode = d1;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is collapsed even when the manager's playlist is null, so a
                // failed expansion does not leave the action view spinning.
                hideRefreshMenu();
                return;
            }
            // Only the ERROR action gets into this block; PLAYLIST_SAVED and unknown actions fall
            // through and do nothing.
            if(!"com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is to collapse the refresh progress.
                    switch(PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if("com.seltatix.indiafmradios.SetRingtoneService.ERROR".equals(action))
                return;
        }
    }


    /**
     * Builds the share text for one item. With a title the result is the title, then any non-empty
     * artist, album and year in parentheses separated by commas, then the uri after a space if the
     * item is shareable. Without a title it is the uri, or empty when there is none. For example,
     * title Song, no artist, album Live and year 1999 gives "Song (Live, 1999)". The result always
     * passes through the listening_to format string.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String s1 = audioitem.title;
            if(s1 != null && s1.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean flag = artist != null && artist.length() > 0;
                boolean flag1 = album != null && album.length() > 0;
                boolean flag2 = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if(flag || flag1 || flag2)
                {
                    String details = s1 + " (";
                    if(flag)
                    {
                        details = details + artist;
                        if(flag1)
                            details = details + ", " + album;
                        if(flag2)
                            details = details + ", " + year;
                    } else
                    if(flag1)
                    {
                        details = details + album;
                        if(flag2)
                            details = details + ", " + year;
                    } else
                    if(flag2)
                    {
                        details = details + year;
                    }
                    s1 = details + ")";
                }
                // s1 is non-empty here because the title was, so a shareable item always gets a
                // space before its uri.
                if(audioitem.isShareable())
                    s = (s1.length() > 0 ? s1 + " " : s1) + audioitem.uri;
                else
                    s = s1;
            } else
            if(audioitem.uri != null && audioitem.uri.length() > 0)
            {
                s = audioitem.uri;
            }
        }
        return getString(com.seltatix.indiafmradios.R.string.listening_to, s);
    }

    /**
     * i picks the sound kind (1, 2 or 3) and also serves as the permission request code; j is the
     * list row. Both are parked in the pending fields so that the dialog callbacks and
     * onRequestPermissionsResult can finish the job. When storage writes are already granted, the
     * item is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionIndex = j;
        // Any result other than PERMISSION_GRANTED means writing to storage is not granted
        // yet.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, an explanation dialog comes first. Only its positive
            // button asks again; any other way out clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(com.seltatix.indiafmradios.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending type, so onRequestPermissionsResult
                            // receives 1, 2 or 3 and can map it back to a sound kind.
                            ActivityCompat.requestPermissions(Audio100954.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
        } else
        {
            // Kinds 1, 2 and 3 map to ringtone types 1, 2 and 4, the only values
            // getRingtoneTypeName accepts. Any other kind does nothing but clear the pending
            // fields.
            switch(i)
            {
            default:
                break;

            case 1:
                setRingtoneItem(j, 1);
                break;

            case 2:
                setRingtoneItem(j, 2);
                break;

            case 3:
                setRingtoneItem(j, 4);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read Audio100954_playlist.json, accepting a saved copy up to l
     * milliseconds old. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The callers
     * pass 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100954.PlaylistManager.action.LOAD", null, this, Audio100954_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100954_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Live-stream info replaces the tag fields. TrackInfo.empty() is compared by identity, so
     * only that shared instance counts as no info.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        String s;
        if(info != null && info != TrackInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after one blank line. For example,
            // item title Radio and song Tune give "Radio", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds five lines: online or offline (a non-zero status means online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            s = new StringBuilder()
                    .append(getString(info.status != 0
                    ? com.seltatix.indiafmradios.R.string.metadata_status_online
                    : com.seltatix.indiafmradios.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.seltatix.indiafmradios.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(com.seltatix.indiafmradios.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(com.seltatix.indiafmradios.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(com.seltatix.indiafmradios.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year are cleared so that values from a previously shown tagged file do
        // not appear in a live-stream dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once and then does the dialog work through handler.post on the
     * handler created with the activity. The progress dialog is removed, the fields are filled,
     * the scroll offset is reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in the accent colour. SHUFFLE
     * keeps the current icon and tints it with the primary colour, so the tint alone marks shuffle
     * as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode d)
    {
        ImageButton imagebutton = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.indicator_shuffle);
        if(imagebutton == null)
            return;
        int color;
        switch(d)
        {
        case SEQUENTIAL:
            imagebutton.setImageDrawable(getResources().getDrawable(com.seltatix.indiafmradios.R.drawable.ic_shuffle_black_24dp));
            color = accentIconColor;
            break;

        case SHUFFLE:
            color = primaryColor;
            break;

        default:
            imagebutton.setImageDrawable(getResources().getDrawable(com.seltatix.indiafmradios.R.drawable.ic_shuffle_black_24dp));
            imagebutton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, then updates the
     * indicator, stores PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode d, String s)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = d;
            // Shuffling happens only on a switch to SHUFFLE; switching to SEQUENTIAL changes only
            // the mode field here.
            if(d == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = d;
            if(d == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    // The service's list is shuffled only if its order differs from the list just
                    // shuffled above. When both fields hold the same object, hasSameOrder leaves
                    // it shuffled just once.
                    if(!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                } else
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(d);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", d.name());
                // commit writes synchronously, so loadShuffleMode sees the new value on the very
                // next call.
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon in the primary
     * colour, and ALL_TRACKS the repeat icon in the primary colour. In the ALL_TRACKS case the
     * filter set from colorPrimary is replaced by the SRC_IN filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode e)
    {
        ImageView imageview = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.indicator_repeat);
        if(imageview == null)
            return;
        int color;
        switch(e)
        {
        case OFF:
            imageview.setImageDrawable(getResources().getDrawable(com.seltatix.indiafmradios.R.drawable.ic_repeat_black_24dp));
            color = accentIconColor;
            break;

        case ONE_TRACK:
            imageview.setImageDrawable(getResources().getDrawable(com.seltatix.indiafmradios.R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;

        case ALL_TRACKS:
            imageview.setImageDrawable(getResources().getDrawable(com.seltatix.indiafmradios.R.drawable.ic_repeat_black_24dp));
            imageview.setColorFilter(ThemeUtils.resolveColor(this, com.seltatix.indiafmradios.R.attr.colorPrimary));
            color = primaryColor;
            break;

        default:
            imageview.setImageDrawable(getResources().getDrawable(com.seltatix.indiafmradios.R.drawable.ic_repeat_black_24dp));
            imageview.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and to the playlist, refreshes the indicator, stores
     * REPEAT_MODE and shows the toast only when a message is given. The menu paths pass null and
     * so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode e, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(e);
        if(playlist != null)
            playlist.repeatMode = e;
        updateRepeatIndicator(e);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", e.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The OK and Cancel buttons share one click listener, which must branch on the button
     * constant. Dismissing by back or by touching outside calls only the cancel listener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause stays visible. Pause is shown only when flag is set and the
     * service holds this screen's playlist. Both buttons are looked up lazily and cached in
     * fields.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean showPause = flag && isCurrentPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the cache
     * service's path for that name.
     */
    private boolean isCachedFileAvailable(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachedPath(s)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Parks the request in the pending fields and asks the user to open the system write-settings
     * screen for this package. The result comes back to onActivityResult with request code 50.
     * Cancel, back or an outside tap clears the pending fields instead.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionIndex = j;
        showConfirmDialog(getString(com.seltatix.indiafmradios.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.seltatix.indiafmradios"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService == null || newPlaylist == null)
            return;
        Playlist current = audioService.getPlaylist();
        if(current != null)
        {
            // Playlist.checkState is called only when the service already holds a playlist.
            Playlist.checkState();
            // When the service already holds this very list object, its position is not
            // examined and only the player state is copied.
            if(current != newPlaylist)
            {
                // A different list that does not match the service's list is not handed over at
                // all, and the service keeps its own.
                if(!current.matches(newPlaylist))
                    return;
                // The service's own index is kept if it still points at the service's current
                // item. Otherwise the item is searched in the new list, first as an item and then
                // by uri. For example, if the service is at index 2 but is playing X, and X sits
                // at 4 in the new list, the new list moves to 4.
                int index = current.getCurrentIndex();
                if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null)
                    {
                        index = newPlaylist.indexOf(item);
                        if(index == -1)
                            index = newPlaylist.indexOfUrl(item.uri);
                    } else
                    {
                        index = -1;
                    }
                }
                // An index of -1 or any out-of-range index leaves the new list's own position
                // unchanged.
                if(newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The player state is copied whenever the service had a list, including the case where
            // it already held this same object.
            newPlaylist.playerState = audioService.getState();
        }
        // Every playlist handoff in this class also sets startIndex to 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            // The single Toast is created on first use with empty text; later calls only change
            // the text and show it again.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i is a text colour, or -1 to read the text colour of the toolbar theme. If that theme
     * attribute does not resolve, primaryColor keeps its previous value. The accent colour is
     * derived from the same theme and falls back to the primary colour. Play, pause, previous,
     * next, the title and both time labels get the primary colour; shuffle and repeat get the
     * accent colour.
     */
    private void applyToolbarColors(int i)
    {
        if(i == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, com.seltatix.indiafmradios.R.attr.toolbar_theme);
            if(themeId != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
        } else
        {
            primaryColor = i;
        }
        accentIconColor = primaryColor;
        int j = ThemeUtils.resolveResourceId(this, com.seltatix.indiafmradios.R.attr.toolbar_theme);
        if(j != 0)
            accentIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, j), primaryColor);
        ImageView imageview = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.play);
        if(imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(com.seltatix.indiafmradios.R.id.track_title);
        if(textview != null)
            textview.setTextColor(primaryColor);
        TextView textview1 = (TextView)findViewById(com.seltatix.indiafmradios.R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(primaryColor);
        ImageView imageview2 = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.prev);
        if(imageview2 != null)
            imageview2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview3 = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.next);
        if(imageview3 != null)
            imageview3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview4 = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.indicator_shuffle);
        if(imageview4 != null)
            imageview4.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview5 = (ImageView)findViewById(com.seltatix.indiafmradios.R.id.indicator_repeat);
        if(imageview5 != null)
            imageview5.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        TextView textview2 = (TextView)findViewById(com.seltatix.indiafmradios.R.id.time_total);
        if(textview2 != null)
            textview2.setTextColor(primaryColor);
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid row, not a live
     * stream, and telephony present for type 1. The first failure shows a long toast and stops. j
     * must be 1, 2 or 4, because the failure messages call getRingtoneTypeName. Notification and
     * alarm sounds are allowed on devices without telephony.
     */
    private void setRingtoneItem(int i, int j)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(com.seltatix.indiafmradios.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem;
        if(playlist.isValidIndex(i))
            audioitem = playlist.getItem(i);
        else
            audioitem = null;
        if(audioitem == null)
        {
            Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioitem.type.isLiveStream())
        {
            Toast.makeText(this, getString(com.seltatix.indiafmradios.R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasTelephony() && j == 1)
        {
            Toast.makeText(this, com.seltatix.indiafmradios.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            // The actual work happens in SetRingtoneService, which gets the item, the playlist
            // folder and the type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", audioitem);
            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", j);
            startService(intent);
            return;
        }
    }

    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(com.seltatix.indiafmradios.R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Moves the playlist cursor, hands the list to the service and sends a play intent carrying
     * the row index. The item is taken from the adapter, so recyclerView must already be set.
     * Nothing is sent when the adapter has no item at that row or the service is not bound.
     */
    private void playTrackAt(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", i);
            startService(intent);
            // titleView is dropped so that the next setTrackTitle looks the view up again.
            titleView = null;
            // When already bound, the UI is refreshed at once. Otherwise the same play intent is
            // used to bind, and serviceBinding stops onStart from binding a second time.
            if(serviceBound)
            {
                updatePlayerUi();
                return;
            }
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.seltatix.indiafmradios.R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1 (ringtone), 2 (notification sound) and 4 (alarm sound) are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int i)
    {
        String s;
        switch(i)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1:
            s = getString(com.seltatix.indiafmradios.R.string.ringtone);
            break;

        case 2:
            s = getString(com.seltatix.indiafmradios.R.string.notification_sound);
            break;

        case 4:
            s = getString(com.seltatix.indiafmradios.R.string.alarm_sound);
            break;
        }
        return s;
    }

    /**
     * statusText is stored even when the view is missing, so the bundle and the no_track
     * comparisons always see the latest title.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(titleView == null)
            titleView = (TextView)findViewById(com.seltatix.indiafmradios.R.id.track_title);
        if(titleView != null)
            titleView.setText(s);
    }

    /**
     * Sets an expander-built playlist (id, modes, owner) as the manager's current playlist before
     * starting EXPAND, and passes the resource ids of the four track arrays. SAVE_AFTER_EXPANDING
     * asks the manager to save the result as well. The outcome returns as PLAYLIST_EXPANDED or
     * ERROR; until then the refresh action shows progress.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio100954_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.id = "Audio100954/playlist_20";
        b.loadMode = Playlist.LoadMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();
        Audio100954_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", com.seltatix.indiafmradios.R.array.Audio100954_track_files);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", com.seltatix.indiafmradios.R.array.Audio100954_track_titles);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.seltatix.indiafmradios.R.array.Audio100954_track_descriptions);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.seltatix.indiafmradios.R.array.Audio100954_track_types);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100954_playlist.json");
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use and only swaps the playlist afterwards, then restores the
     * saved scroll position. It then runs any pending auto play.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.seltatix.indiafmradios.R.layout.audio_list_row_audio100954));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if(playlist != null && audioService != null)
        {
            // A track from the AutoPlayTrack extra takes precedence over the general auto play of
            // row 0. The && binds tighter than ||, so play starts when the service is stopped, or
            // paused on a different playlist. A service paused on this same playlist is left
            // alone.
            if(autoPlayTrack >= 0)
            {
                boolean flag = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Without a pending auto play the method returns here, and nothing is left to
                // clear.
                if(!autoPlayPending)
                    return;
                boolean flag1 = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The mode preferences live in a named file, while the list position uses getPreferences, the
     * activity's own file. Keys must be read from the file they were written to.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.seltatix.indiafmradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs does; a missing key already yields OFF. The
     * stored preference therefore wins over the playlist's and the service's modes whenever
     * preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode e = loadRepeatMode();
        if(e == null)
            if(playlist != null)
                e = playlist.repeatMode;
            else
            if(audioService != null)
                e = audioService.getRepeatMode();
            else
                e = Playlist.RepeatMode.OFF;
        return e;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode d = loadShuffleMode();
        if(d == null)
            if(playlist != null)
                d = playlist.shuffleMode;
            else
            if(audioService != null)
                d = audioService.getShuffleMode();
            else
                d = Playlist.ShuffleMode.SEQUENTIAL;
        return d;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
            return Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
            return Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when none is stored. Nothing happens
     * before the layout manager exists.
     */
    private void restoreListIndex()
    {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, along with the playlist's player state and current index
     * when a playlist exists.
     */
    private void saveListState()
    {
        if(layoutManager == null)
            return;
        int i = 0;
        // NO_POSITION means no row is fully visible; 0 is stored instead.
        int j = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(j != RecyclerView.NO_POSITION)
            i = j;
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", i);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then zeroes the bar and the time text.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(com.seltatix.indiafmradios.R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service is bound and its playlist matches this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean hasTelephony()
    {
        // The service name "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        // Does nothing until the Blinker field is set; it is assigned at construction.
        if(blinker != null)
            blinker.start();
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in refreshPending.
     * onCreateOptionsMenu replays it, and the flag is also saved across recreation.
     */
    private void showRefreshMenu()
    {
        boolean flag;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        refreshPending = flag;
    }

    /**
     * Collapses the action view when present and always drops a remembered request.
     */
    private void hideRefreshMenu()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. When the service is
     * bound on this playlist, the bar, title, times and buttons follow the service; otherwise
     * everything shows zero and no_track, and the list is redrawn.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(com.seltatix.indiafmradios.R.id.seekbar);
        if(seekBar == null)
            return;
        if(audioService != null && isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(true);
            if(audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced by the now-playing text only when no title view has been
                // looked up yet, no text is stored, or no_track is showing, so a message set
                // earlier, such as an error, stays.
                if(titleView == null || statusText == null || statusText.equals(getString(com.seltatix.indiafmradios.R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String s;
                // A position of -1 from the service shows as 0:00 with an empty bar.
                if(i != -1)
                {
                    seekBar.setProgress(i);
                    s = TimeFormatter.format(i);
                } else
                {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                // A duration of -1 shows as 0:00. The bar's maximum has already been set from the
                // same call above.
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // One progress tick is scheduled one second out, and progressUpdater keeps
                // rescheduling itself while the service plays.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
            {
                seekBar.setProgress(0);
            }
            // Only changes made by the user seek, and only while the service still holds this
            // playlist. The time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if(fromUser && audioService != null)
                    {
                        if(isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(com.seltatix.indiafmradios.R.string.no_track));
        showCurrentTimeView();
        // recyclerView is read without a null check; it is set in onCreate before any path that
        // reaches here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the manager saves this object. Its PLAYLIST_SAVED reply changes nothing on
     * screen.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.seltatix.indiafmradios.Audio100954.PlaylistManager.action.SAVE", null, this, Audio100954_PlaylistManager.class);
        intent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", "Audio100954_playlist.json");
        Audio100954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showCurrentTimeView()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored. Any other row starts playing and logs a Play event.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio100954");
    }

    /**
     * Items use the row as item id and a group id per action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share; onContextItemSelected decodes both. The ringtone entry
     * also needs telephony. With the allow flags as initialised and never reassigned here, only
     * track info and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.getItem(i);
        if(audioitem != null)
        {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, i, Menu.NONE, com.seltatix.indiafmradios.R.string.audio_context_menu_track_info);
        } else
        {
            contextmenu.setHeaderTitle(com.seltatix.indiafmradios.R.string.audio_context_menu_title);
        }
        if(ringtoneAllowed && hasTelephony())
            contextmenu.add(1, i, Menu.NONE, com.seltatix.indiafmradios.R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            contextmenu.add(2, i, Menu.NONE, com.seltatix.indiafmradios.R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            contextmenu.add(3, i, Menu.NONE, com.seltatix.indiafmradios.R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            contextmenu.add(4, i, Menu.NONE, com.seltatix.indiafmradios.R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.seltatix.indiafmradios.R.string.Audio100954_activity_title);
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
        return getResources().getStringArray(com.seltatix.indiafmradios.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, it moves on to the storage-permission step; otherwise the pending
     * request is dropped. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionIndex != -1)
                    setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays the playlist's current index, or 0 without
     * a playlist. Pause and stop only send intents when the service is bound.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int i = view.getId();
        if(i == com.seltatix.indiafmradios.R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j;
                if(playlist != null)
                    j = playlist.getCurrentIndex();
                else
                    j = 0;
                intent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", j);
                intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio100954");
            }
        } else
        if(i == com.seltatix.indiafmradios.R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(i == com.seltatix.indiafmradios.R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(i == com.seltatix.indiafmradios.R.id.prev)
        {
            // Previous and next go to the service only when it holds this playlist. Otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if(isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == com.seltatix.indiafmradios.R.id.next)
        {
            if(isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == com.seltatix.indiafmradios.R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
            // indicator's look.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.seltatix.indiafmradios.R.string.audio_shuffle_is_on));
                return;
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.seltatix.indiafmradios.R.string.audio_shuffle_is_off));
                return;
            }
        } else
        if(i == com.seltatix.indiafmradios.R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast at each step.
            switch(getRepeatMode())
            {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.seltatix.indiafmradios.R.string.repeat_is_off));
                break;

            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.seltatix.indiafmradios.R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.seltatix.indiafmradios.R.string.repeating_all_songs));
                break;

            default:
                break;
            }
        }
    }

    /**
     * The item id is the playlist row and the group id is the action. Id -1 and unknown groups go
     * to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        // Track info does not start a lookup here. It stores the item and shows dialog 3, and
        // onPrepareDialog starts the lookup.
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null)
                {
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
        case 1:
            if(ringtoneAllowed)
            {
                // Setting a sound takes two steps: write-settings permission first when it is
                // missing, then storage permission inside setSoundWithPermission.
                if(canWriteSettings())
                    setSoundWithPermission(1, i);
                else
                    requestWriteSettingsPermission(1, i);
            }
            break;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    setSoundWithPermission(2, i);
                else
                    requestWriteSettingsPermission(2, i);
            }
            break;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    setSoundWithPermission(3, i);
                else
                    requestWriteSettingsPermission(3, i);
            }
            break;

        case 4:
            if(shareAllowed)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = describeTrack(audioitem);
                        // describeTrack always returns the listening_to text; the app-name
                        // fallback applies only if that text is empty.
                        String s1 = s.length() == 0 ? getString(com.seltatix.indiafmradios.R.string.listening_to, AppInfo.getAppName(this, appNameId)) : s;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                {
                    // Distinct request codes from IdGenerator keep the PendingIntents from being
                    // merged, since PendingIntent matching ignores extras. The play intent carries
                    // the row, the playlist id, the manager prefix, the title and a second
                    // PendingIntent that reloads the playlist file.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioitem.title;
                    Intent playIntent = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_MANAGER_PREFIX", Audio100954_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.seltatix.indiafmradios.extra.TITLE", title);
                    Intent loadIntent = Audio100954_PlaylistManager.createLoadIntent(this, "Audio100954_playlist.json");
                    playIntent.putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With a bound cache service the download is requested directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY set carries the same play PendingIntent to the
                    // service.
                    if(service != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, true, service);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio100954");
                    } else
                    {
                        Toast.makeText(this, com.seltatix.indiafmradios.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                if(audioitem1 != null && audioitem1.isCacheable() && !audioitem1.type.isLiveStream())
                {
                    // Download without play: the direct call when bound, otherwise a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if(cacheService == null)
                    {
                        Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioitem1.uri);
                        intent.putExtra("com.seltatix.indiafmradios.extra.AUTOPLAY", false);
                        startService(intent);
                    } else
                    {
                        cacheService.requestDownload(audioitem1.uri);
                    }
                }
            }
            break;

        case 13:
            if(playlist != null && cacheService != null)
            {
                AudioItem audioitem2 = playlist.getItem(i);
                if(audioitem2 != null)
                    cacheService.cancelDownload(audioitem2.uri);
            }
            break;

        case 14:
        case 15:
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio100954");
            break;

        case 16:
            // Pause and stop act only when the row is the current index of the playlist the
            // service holds, and they go through start-service intents.
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.startIndex = 0;
                audioService.setPlayOnStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                // Restarting the current track seeks to 0 and also zeroes its cached progress. For
                // any other row only the cached progress is zeroed, and that needs the cache
                // service.
                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(i), 0);
                    changed = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(i), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null)
                {
                    // Deleting a cached file goes directly to the bound cache service, or through
                    // a DELETE intent when it is not bound.
                    if(cacheService == null)
                    {
                        Intent intent = new Intent("com.seltatix.indiafmradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.seltatix.indiafmradios.extra.FROM_URI", audioitem3.uri);
                        startService(intent);
                    } else
                    {
                        cacheService.deleteCached(audioitem3.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Inflates the controls stub and wires the buttons and the list, restores dialog and refresh
     * state from the bundle, decides on auto play, and then obtains the playlist. A non-expandable
     * playlist is built from resources and shown at once; an expandable one comes back later
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.seltatix.indiafmradios.R.string.Audio100954_activity_title);
        ViewStub stub = (ViewStub)findViewById(com.seltatix.indiafmradios.R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(com.seltatix.indiafmradios.R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout already has.
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing it is hidden, so the controls area takes no space.
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.seltatix.indiafmradios.R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(com.seltatix.indiafmradios.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);
        boolean trackInfoRequested;
        // A parcelled pending item means a lookup was running before recreation, so track info
        // counts as requested even if its dialog was not showing.
        if(bundle != null)
        {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoRequested = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
            // replay it.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // The general auto play of row 0 applies only on a fresh start that did not come from the
        // notification.
        autoPlayPending = bundle == null && !fromNotification;
        if(!Audio100954_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.seltatix.indiafmradios.R.array.Audio100954_track_types, com.seltatix.indiafmradios.R.array.Audio100954_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // While the track-info dialog is shown or requested, a maximum age of 0 is passed;
                // otherwise a copy up to 24 hours old is accepted.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio100954/playlist_20";
                Playlist.PlaylistExpander builder1 = builder.addTracks(this, com.seltatix.indiafmradios.R.array.Audio100954_track_files, com.seltatix.indiafmradios.R.array.Audio100954_track_titles, com.seltatix.indiafmradios.R.array.Audio100954_track_descriptions, com.seltatix.indiafmradios.R.array.Audio100954_track_types);
                builder1.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder1.shuffleMode = getShuffleMode();
                builder1.repeatMode = getRepeatMode();
                builder1.ownerClassName = getClass().getName();
                playlist = builder1.build();
                refreshPlaylistView();
            }
        } else
        {
            // While the manager is busy, no second request is started. Only the flags are derived
            // again on a fresh start, and the refresh progress is shown if an expansion is
            // running.
            if(bundle == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, com.seltatix.indiafmradios.R.array.Audio100954_track_types, com.seltatix.indiafmradios.R.array.Audio100954_track_files);
            if(Audio100954_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }
        // The volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.seltatix.indiafmradios.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        // The rotation is recorded at creation.
        if(display != null)
            lastRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its content view is kept in trackInfoView so
     * onPrepareDialog can fill it before each show. Closing it with OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        default:
            return super.onCreateDialog(i);

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(com.seltatix.indiafmradios.R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(com.seltatix.indiafmradios.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        // Dialog 3 is the progress dialog shown during a lookup. Cancelling it cancels the task
        // with interruption and removes the dialog, so the next request builds a fresh one.
        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(com.seltatix.indiafmradios.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;
        }
    }

    /**
     * When enabled, the share item is forced into the toolbar with an icon; otherwise it is
     * removed. The refresh item is kept only for an expandable playlist and replays a remembered
     * progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.seltatix.indiafmradios.R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(com.seltatix.indiafmradios.R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(com.seltatix.indiafmradios.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.seltatix.indiafmradios.R.id.share);
        }
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(com.seltatix.indiafmradios.R.id.refresh);
            if(refreshPending)
                showRefreshMenu();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.seltatix.indiafmradios.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.seltatix.indiafmradios.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled with interruption, and the service reference is dropped before
        // super runs.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Go-to-current-track always shows the no_current_track toast. Refresh saves the list
     * position, then expands again from resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch(menuitem.getItemId())
        {
        case com.seltatix.indiafmradios.R.id.goto_current_track:
            Toast.makeText(this, com.seltatix.indiafmradios.R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        case com.seltatix.indiafmradios.R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio100954");
            flag = true;
            break;

        case com.seltatix.indiafmradios.R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.seltatix.indiafmradios.R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case com.seltatix.indiafmradios.R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        // The share text prefers the service's now-playing text (unless it is no_track) plus the
        // uri of a shareable current item. Without a service track it describes the playlist's
        // current item. Empty text falls back to the app name.
        case com.seltatix.indiafmradios.R.id.share:
            String s = "";
            if(audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(com.seltatix.indiafmradios.R.string.no_track)))
                    s = getString(com.seltatix.indiafmradios.R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isShareable())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = describeTrack(playlist.getCurrentItem());
            }
            String shareText = s.length() == 0 ? getString(com.seltatix.indiafmradios.R.string.listening_to, AppInfo.getAppName(this, appNameId)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            flag = true;
            break;

        case com.seltatix.indiafmradios.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case com.seltatix.indiafmradios.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        // Stop is reported as handled even when the service is not bound and no intent is sent.
        case com.seltatix.indiafmradios.R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause, and retainedConfig is cleared.
        super.onPause();
        saveListState();
        retainedConfig = false;
    }

    /**
     * Dialog 2 shows the title, or the no-title text, and then five sections. Dialog 3 starts the
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // The sections are filled only while showingTrackInfo is set and the content view
            // exists.
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView textview = (TextView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.title_text);
            if(textview != null)
                textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.seltatix.indiafmradios.R.string.track_has_no_title));
            View heading = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.artist_heading);
            View line = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.artist_line);
            textview = (TextView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.artist_text);
            // Each section's heading, divider and text are shown together when the value is
            // non-empty, and all removed with GONE otherwise.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoArtist);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.album_heading);
            line = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.album_line);
            textview = (TextView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoAlbum);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.year_heading);
            line = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.year_line);
            textview = (TextView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoYear);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.shoutcast_heading);
            line = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.shoutcast_line);
            textview = (TextView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoShoutcast);
                    textview.setVisibility(View.VISIBLE);
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.description_heading);
            line = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.description_line);
            textview = (TextView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(heading != null)
                    heading.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textview != null)
                {
                    textview.setText(trackInfoDescription);
                    textview.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after this prepare step, restoring the
                    // offset saved in trackInfoScrollY, which is 0 for a fresh lookup.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.scrollview);
                    if(scrollView != null)
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else
            {
                if(heading != null)
                    heading.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textview != null)
                    textview.setVisibility(View.GONE);
            }
            return;
        }
        if(i == 3)
        {
            final AudioItem item = pendingItem;
            if(item != null)
            {
                // A live stream whose uri equals lastBadHtml skips the network task and shows
                // empty info at once. Otherwise StreamInfoTask2 runs with a TrackInfoResultHandler
                // for this item.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask2 liveTask = new StreamInfoTask2(new TrackInfoResultHandler(this, item));
                        pendingTask = liveTask;
                        liveTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                // Tag results for files and assets come back here and are applied through
                // handler.post on the activity's handler. The stream-status text is cleared and
                // the description comes from the item.
                TrackInfoListener callback = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(TrackMetadata metadata)
                    {
                        // No tags read: title falls back to the item's, the other fields stay empty.
                        final String title = metadata != null ? metadata.title : null;
                        final String album = metadata != null ? metadata.album : null;
                        final String artist = metadata != null ? metadata.artist : null;
                        final String year = metadata != null ? metadata.year : null;
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                    }
                };
                // Assets are opened from the playlist folder joined with the uri, or from the uri
                // alone when there is no folder. If the file cannot be opened, the lookup is
                // dropped and the progress dialog is removed.
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try
                    {
                        String s = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        return;
                    }
                }
                // Any other item is read by StreamInfoTask from its uri.
                StreamInfoTask streaminfotask = new StreamInfoTask(callback);
                pendingTask = streaminfotask;
                streaminfotask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item, for example when the dialog is restored after the lookup
            // ended, the progress dialog is removed by a post that runs after this prepare call
            // returns.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; a repeat mode that is not ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(com.seltatix.indiafmradios.R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.seltatix.indiafmradios.R.id.shuffle_mode_off
                        : com.seltatix.indiafmradios.R.id.shuffle_mode_on);
                if(checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(com.seltatix.indiafmradios.R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu1 = repeatItem.getSubMenu();
            if(submenu1 != null)
            {
                int id = com.seltatix.indiafmradios.R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                case ONE_TRACK:
                    id = com.seltatix.indiafmradios.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = com.seltatix.indiafmradios.R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checked1 = submenu1.findItem(id);
                if(checked1 != null)
                    checked1.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to ringtone types 1, 2 and
     * 4. Only a first result of PERMISSION_GRANTED proceeds. The pending fields are cleared
     * whatever the outcome, also for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i)
        {
        case 1:
            if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneItem(pendingPermissionIndex, 1);
            break;

        case 2:
            if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneItem(pendingPermissionIndex, 2);
            break;

        case 3:
            if(ai.length > 0 && ai[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneItem(pendingPermissionIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react on restart: status EXPANDED expands again, status SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        if(playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playliststatus = Audio100954_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainedConfig is set for a configuration change and cleared again in onPause.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is saved as it is. The keys match those read in onCreate.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.seltatix.indiafmradios.R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binding is started here, but updatePlayerUi at the end may run before onServiceConnected. It
     * then shows the no-track state until the connection calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first is still pending.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.seltatix.indiafmradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.seltatix.indiafmradios.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever the flag is clear; cacheBound is set only in
        // onServiceConnected.
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so a start after a stop registers once again.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.seltatix.indiafmradios.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.seltatix.indiafmradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.seltatix.indiafmradios.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.seltatix.indiafmradios.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.seltatix.indiafmradios.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.seltatix.indiafmradios.Audio100954.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the receivers and drops the view
     * references that updatePlayerUi and the setters look up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio100954_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * i is a background colour for the controls bar, ignored when -1; j is the text colour, where
     * -1 makes applyToolbarColors read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.seltatix.indiafmradios.R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.seltatix.indiafmradios.R.layout.audio_main);
    }

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * The last title given to setTrackTitle; it is saved in the bundle and compared with no_track
     * to decide whether a title may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The vertical scroll of the info dialog, reset to 0 for each new result and restored after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is parcelled into the bundle so the lookup restarts
     * after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A uri compared by isNewHtml; a live stream with this uri is shown without a network lookup.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the refresh menu item existed.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask infoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId = -1;
    /**
     * Request kind (1 to 3) and list row waiting for a permission answer, or -1 for both when
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentIconColor = -536870913;
    /**
     * serviceBound is set on connection; serviceBinding is set while a bind is pending. onStart
     * binds only when both are clear.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The allow flags gate the context-menu entries and their handlers.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean timeBlinkState = false;
    /**
     * Created with the activity, so its posts run on the main thread; the task callbacks use it to
     * change dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row from the AutoPlayTrack extra, or -1 when there is none or it has been used.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection it refreshes the UI and restarts blinking if the service is paused on this
     * playlist. A matching service playlist is adopted so that both share one object; an empty or
     * missing one receives this screen's playlist. Pending auto play runs under the same
     * conditions as in refreshPlaylistView.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && audioService != null)
            {
                Playlist playlist1 = audioService.getPlaylist();
                if(playlist1 != null && playlist1.size() != 0)
                {
                    if(playlist.matches(playlist1))
                    {
                        playlist = playlist1;
                        audioService.startIndex = 0;
                        audioService.setPlayOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playlist1);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnStart(false);
                }
                // As in refreshPlaylistView, a pending auto play starts only when the service is
                // stopped, or paused on a different playlist. Both requests are used up.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if(autoPlayTrack >= 0)
                {
                    if(canStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    if(canStart)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            // The cache service is given audio_cache.dat as its current file name and loadAndMerge
            // is called with this screen's cache file.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Audio100954_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            // infoTask is dropped along with the cache binding.
            infoTask = null;
        }
    };
    // Toggles the current-time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(timeBlinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Each run flips between visible and invisible, so two Blinker ticks make one full
                // blink.
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Moves the bar and the time label to the service position, then reposts itself one second
     * later while playing. It stops once playback ends, or once onStop has cleared seekBar. A
     * position of -1 is passed to the bar as it is, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
