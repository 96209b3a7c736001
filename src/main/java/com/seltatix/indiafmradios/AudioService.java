/*
 * Plays one Playlist at a time through a MediaPlayer that it owns, and tracks progress in a
 * four-value PlaybackState. Start intents reach onStartCommand, which hands them to onPlay, pause,
 * stop or a next or previous step. startTrack builds a new player and prepares it in the
 * background, and onPrepared, onCompletion and onError then move the state on. Every change goes
 * through setState, which copies the state into the playlist and sends a local STATE_CHANGED
 * broadcast. A PLAY for a playlist the service does not hold is parked in the pending fields until
 * a manager calls onPlaylistLoaded, which resumes it on the main thread.
 */
package com.seltatix.indiafmradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The activities bind it to read its state and start it with
 * the action intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS), so playback goes on
 * after they unbind. Every change is sent as a local broadcast; a notification shows while a
 * track plays and reopens the playlist's activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the gap between startTrack and onPrepared, when a player exists but is not
     * ready. hasTrack, getPosition and getDuration treat only Playing and Paused as having a
     * usable player. The names travel as strings in STATE_CHANGED and receivers parse them back
     * with valueOf, so renaming a constant changes that broadcast contract.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * ACTION prefixes the start intents the getters build, EXTRA prefixes intent keys and
     * BROADCAST prefixes local broadcasts. The activity matches the full literal strings, so any
     * change here has to be made there as well.
     */
    private static final String ACTION = "com.seltatix.indiafmradios.audio.action.";
    private static final String EXTRA = "com.seltatix.indiafmradios.extra.";
    private static final String BROADCAST = "com.seltatix.indiafmradios.broadcast.";
    /** The cache file the activities share; a remote track downloaded into it plays from its file. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The service that is running, which the playlist managers' reports reach. */
    private static AudioService runningService;
    /** The playlist a manager last loaded or expanded. */
    private static Playlist lastPlaylist;

    /**
     * The player type the activity hands over with its playlist, the value of the PLAYER_TYPE
     * extra (0 for the Audio screens, 3 for the Shoutcast screen). STATE_CHANGED carries it back.
     */
    public int startIndex;
    /** Start playing as soon as the playlist of a PLAY request has been loaded by its manager. */
    private boolean playOnStart;
    /**
     * onPlay fills these when a PLAY names a playlist the service does not hold. onPlaylistLoaded
     * compares each reported playlist's id with pendingPlaylistId and, on a match, plays
     * pendingTrackIndex. Both values stay set after the match. Clearing playOnStart is what stops
     * a second report from restarting the track.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    /**
     * Taken once per service instance, so every startForeground replaces the same notification
     * instead of adding another.
     */
    private int notificationId;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = IdGenerator.next();
        // Notification channels exist only from API 26. The id "audio_playback" must stay equal to
        // the one buildNotification passes to NotificationCompat.Builder. IMPORTANCE_LOW keeps the
        // playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so a load report posted after this point finds no
        // service and starts nothing.
        runningService = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /** The START intent of the bind carries the player type. */
    @Override
    public IBinder onBind(Intent intent) {
        startIndex = intent.getIntExtra(EXTRA + "PLAYER_TYPE", startIndex);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PLAYER_TYPE is re-read on every start request and keeps the old value when the extra is
        // absent. An intent with any other action falls through all branches, and at most the
        // player type changes.
        String action = intent.getAction();
        startIndex = intent.getIntExtra(EXTRA + "PLAYER_TYPE", startIndex);

        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The playlist moves its own index first, and the track restarts only when a move is
            // reported. When no move is reported, the current track goes on and nothing is
            // broadcast. MANUAL lets the playlist tell a button press from the natural end of a
            // track.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY request with a PLAYLIST_ID comes from a download-and-play and may arrive with the
     * activity gone. If the service holds another list, the PLAYLIST_LOAD_INTENT has the
     * playlist's manager load it, and the track starts once the manager reports it loaded.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // lastPlaylist is static, so it outlives the service. When its id matches, the list is
            // taken over at once without another load. For example, a manager reported list X
            // earlier, and a PLAY for X now reaches a newly created service: it plays straight
            // away.
            if (lastPlaylist != null && playlistId.equals(lastPlaylist.id)) {
                playlist = lastPlaylist;
            } else {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                playOnStart = true;
                // Without a PLAYLIST_LOAD_INTENT, playOnStart stays true and the request waits for
                // any manager to report a list with this id. If the pending intent was cancelled,
                // playOnStart is cleared, so a later unrelated report does not start playback.
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        playOnStart = false;
                    }
                }
                return;
            }
        }
        play(index);
    }

    /** Resumes the track if it is the paused one, starts it otherwise; -1 means the current track or the first. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, with 5 items, TRACK_INDEX 7 or -1 falls back to the playlist's current
        // index if that is valid, and otherwise to 0. A PLAY with no index therefore resumes
        // wherever the playlist points.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same item is never restarted while Preparing, Playing or Paused; only the playlist's
        // index is synced. A Paused track resumes from its position, and a Preparing or Playing
        // one is left alone. In the Stopped state, even the same item goes on to startTrack.
        if (state != PlaybackState.Stopped && currentItem.isSameAs(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                startForeground(notificationId, buildNotification());
            }
            return;
        }
        startTrack(index);
    }

    /**
     * The old player is released first, so only one player exists at a time. TRACK_CHANGED and the
     * now-playing text go out before the new player is built, so receivers show the new title
     * during preparation.
     */
    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setState(PlaybackState.Preparing);
        sendBroadcast("TRACK_CHANGED", null, null);
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());

        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                AssetFileDescriptor asset = openAsset(this, playlist.folder, currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                // A downloaded copy in the shared cache takes priority over the network. Only when
                // no copy is found does the player get the raw URI, and the track then counts as
                // streaming.
                String path = getCachedFile(currentItem.uri);
                streaming = (path == null);
                player.setDataSource(streaming ? currentItem.uri : path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from the asset or the data source is handled like a player error: the
            // player is released, the state becomes Stopped and ERROR is broadcast with the
            // generic message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** An asset file: the path relative to the playlist's folder, or else the path alone. */
    static AssetFileDescriptor openAsset(Context context, String folder, String path) throws IOException {
        // For example, folder "audio" and path "a.mp3" first try "audio/a.mp3"; if that asset is
        // missing, "a.mp3" is opened from the asset root. Only FileNotFoundException falls back.
        // Any other IOException from the first attempt propagates to the caller.
        if (folder != null && folder.length() > 0) {
            try {
                return context.getAssets().openFd(folder + "/" + path);
            } catch (FileNotFoundException e) {
                // not beside the playlist: the path is relative to the assets
            }
        }
        return context.getAssets().openFd(path);
    }

    /** The downloaded file of a remote track in the shared cache, or null. */
    static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists()) {
            return cache.getPath(uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForeground(notificationId, buildNotification());
    }

    /** At a track's end the playlist moves on by its shuffle and repeat modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would try to advance the playlist. Unlike stop, this path does not
        // end the service.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        sendBroadcast("ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_open_file));
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    private void stop() {
        // Releasing first means a stop during Preparing also abandons the pending preparation.
        // Stopped is broadcast only on a real change, so repeated stops send nothing. stopSelf
        // ends the service only once no client is bound to it.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list's rows show the player's state on it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", startIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String name, String extra, String value) {
        Intent intent = new Intent(BROADCAST + name);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.title)
                .setContentText(getString(R.string.listening_to, getNowPlayingText()))
                .setOngoing(true);
        if (playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /** A playlist manager loaded this playlist from its file. Called on the manager's thread. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        lastPlaylist = playlist;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.playOnStart && playlist != null
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before play, so another report of the same list cannot restart the
                    // track. For example, a PLAY for list X at index 4 arrives while the service
                    // holds list Y; the manager loads X, this check matches X, and track 4 plays.
                    service.playOnStart = false;
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** A playlist manager expanded a playlist into this one; it is as good as a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, or -1 with no track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 with no track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return (currentItem.title != null) ? currentItem.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int position) {
        // Ignored unless a track is prepared. POSITION_CHANGED carries the requested position
        // rather than one read back from the player, so receivers move their seek bars at once.
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track plays from the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }
}
