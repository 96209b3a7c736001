/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, playlist id or status name.
 * onHandleIntent dispatches on the intent action. A load reads a file through
 * Playlist.PlaylistLoader and may set the static currentPlaylist. An expand adds tracks from
 * string-array resources to currentPlaylist through Playlist.PlaylistExpander and may then save
 * the result, and a save writes currentPlaylist to a file. The status is kept in a volatile field
 * and also written to private SharedPreferences, so static helpers can read it through any
 * ContextWrapper.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audio100893_PlaylistManager extends IntentService {
    /**
     * Both the request actions and the broadcast actions start with this prefix, and
     * getActionPrefix returns it.
     */
    private static String ACTION_PREFIX = "com.seltatix.indiafmradios.Audio100893.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.seltatix.indiafmradios.PlaylistManager.";
    /**
     * setStatus writes the status under KEY_STATUS in this preferences file and getStatus reads
     * the same pair, so the two constants must stay in step.
     */
    private static final String PREFS_NAME = "com.seltatix.indiafmradios.Audio100893.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";


    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread; volatile makes each write visible across those threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    /**
     * Static, so it outlives any one service instance. A fresh load, a successful expand or
     * setCurrentPlaylist sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio100893_PlaylistManager() {
        super("Audio100893_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests maxAge > 0. A load
     * intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio100893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed.
     * Cancelled loads leave the status unchanged; failed ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String path, long maxAge) {

        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null){
            try {
                // now is taken before the load runs, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, path);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With maxAge 86400000 and a file timestamp 90000000 ms before now, age is
                    // 90000000 > maxAge, so the status becomes STALE and null is returned. A
                    // negative age, meaning a timestamp in the future, is also treated as stale.
                    long age = now - playlistLoader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, which is
                // the only path that sets NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * The status is read from preferences, not from the field, so it shows the last status any
     * instance wrote, even after the service has stopped. UNKNOWN is returned when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success the method returns after broadcasting ACTION_PLAYLIST_SAVED, so only
     * an IOException reaches the error lines below.
     */
    private void savePlaylist(Playlist p, String filename) {
        if(p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if(playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is flagged CANCELLED when the service is
        // destroyed. While the status is SAVING, the loader is left unflagged.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())){
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving in these two checks.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus ps = getStatus(c);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus ps = getStatus(c);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that onHandleIntent is already doing. The cancelled flag is never cleared, so any
        // later load or expand in this instance also reports as cancelled. The cancel intent is
        // still queued by super.onStartCommand, and onHandleIntent does nothing with it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();


        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so isLoading reports true from the
            // moment the request starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAge);

            // Cancellation is checked after the load returns and takes priority over its result,
            // so a playlist loaded just before a cancel is dropped.
            if( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() )
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // p is non-null only when the load ended FRESH.
            if(p != null) {
                if(p != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(i);
                }
                return;
            } else {
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // The status is stored as EXPANDING before the null check, and the check then replaces
            // it with ERROR_EXPANDING if there is no current playlist.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = currentPlaylist;
            if(p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = p.id;
            Playlist expanded = null;

            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving requires the extra to be true and the filename to be non-empty. A missing
            // (null) filename passes this test, and savePlaylist then ends with ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else {
                Resources r = getResources();

                if (r != null) {
                    playlistExpander = new Playlist.PlaylistExpander(p.id, p.ownerClassName);

                    if(playlistExpander != null){
                        String[] files = r.getStringArray(filesId);
                        String[] titles = r.getStringArray(titlesId);
                        String[] descriptions = r.getStringArray(descriptionsId);
                        String[] types = r.getStringArray(trackTypesId);

                        // The expander is seeded with the current playlist's tracks, names,
                        // descriptions and types. addTracks then receives the four resource
                        // arrays, and build returns the expanded playlist.
                        playlistExpander.tracks = p.tracks;
                        playlistExpander.names = p.names;
                        playlistExpander.descriptions = p.descriptions;
                        playlistExpander.types = p.types;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // The expander's cancel flag is checked before the result, so a cancelled expansion
            // reports CANCELLED_EXPANDING even if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if(expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, which currentPlaylist also
                // becomes.
                AudioService.onPlaylistExpanded(expanded);

                if(expanded != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers see the
                    // expanded playlist.
                    currentPlaylist = expanded;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(i);

                }

                // The save runs after the EXPANDED broadcast and moves the status on to SAVING,
                // then to SAVED or ERROR_SAVING.
                if(save)
                    savePlaylist(expanded, filename);

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before this method.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String lastLoadFilename, String lastExpandPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(lastLoadFilename != null)
            intent.putExtra(EXTRA_FILENAME, lastLoadFilename);
        if(lastExpandPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, lastExpandPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and the stored copy are updated together. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
