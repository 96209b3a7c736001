/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status name kept in private shared preferences. A
 * LOAD request reads a named file, checks its age against an optional limit and publishes the
 * result as the static current playlist. EXPAND builds a fuller playlist from four string-array
 * resources plus fields of the current one, then may save it; SAVE writes the current playlist to
 * a file. Every step records its status both in a field and in preferences, so the static readers
 * can query progress from any component. A CANCEL request is handled before queuing: it flags
 * cancellation and stops the service.
 */
package com.seltatix.indiafmradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands queued intents to one worker thread, one at a time, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields let those threads see the loader and
 * expander of the request in progress.
 */
public class Audio100955_PlaylistManager extends IntentService {
    /**
     * Created for each EXPAND request and kept here so a CANCEL or onDestroy can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND handling.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance; set by a successful load, an expansion or
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
        
    public Audio100955_PlaylistManager() {
        super("Audio100955_PlaylistManager");
    }

    /**
     * Without the max-age extra onHandleIntent would apply its default of 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.LOAD", null, ctx, Audio100955_PlaylistManager.class);
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 turns off the staleness check
        loadIntent.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    /**
     * Returns null whenever the file is stale, missing, unreadable, failed or cancelled, leaving
     * the matching status for the caller's broadcast. Example: a limit of 86400000 with startTime
     * 100000000 and a file timestamp of 10000000 gives an age of 90000000, above the limit, so the
     * status is STALE and nothing is returned; a timestamp after startTime gives a negative age
     * and is also stale.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age is measured from when loading began, not from when it finished.
                    long playlistAgeMillis = startTime - this.loader.timestamp;
                    if (playlistMaxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > playlistMaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent publishes it as
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service see
     * progress; a missing key gives UNKNOWN. valueOf throws if the stored text is not a constant
     * name, but saveStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.seltatix.indiafmradios.Audio100955.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Covers the action and broadcast names only; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.seltatix.indiafmradios.Audio100955.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once as ERROR_SAVING with an error
     * broadcast carrying no playlist id. Otherwise the playlist is wrapped in a fresh loader
     * stored in the field, where CANCEL and onDestroy can see it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the calling thread, so the new value is stored before the
     * next step runs; its success result is ignored.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.seltatix.indiafmradios.Audio100955.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional and added only when not null, so receivers must allow
     * for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this and isSaving also return true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; the service lifecycle runs onCreate before any intent
        // reaches onHandleIntent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when the status is not SAVING, a loader exists and it is
        // loading or saving, so a save under way is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String s = intent.getAction();
            if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.LOAD".equals(s)) {
                // LOADING is stored before the filename is checked, so a bad request briefly shows
                // as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra("com.seltatix.indiafmradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
                // Cancellation is checked after loading, so a cancelled request reports
                // CANCELLED_LOADING in place of whatever status loadPlaylist set.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The playlist is made current before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast2 = new Intent();
                    broadcast2.setAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast2.addCategory("android.intent.category.DEFAULT");
                    // The status extra carries the reason, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast2.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast2.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast2);
                }
            } else if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist; without one it ends as ERROR_EXPANDING with
                // neither filename nor id in the broadcast.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // All four resource ids must be supplied; an absent one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.seltatix.indiafmradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME");
                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean autosave = !"".equals(playlistFilename) && intent.getBooleanExtra("com.seltatix.indiafmradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the base URL, title, description and type bases
                            // from the playlist being expanded, then the four arrays, and build
                            // returns the new playlist.
                            this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.ownerClassName);
                            if (this.expander != null) {
                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                this.expander.baseUrl = unexpandedPlaylist.baseUrl;
                                this.expander.titleBase = unexpandedPlaylist.titleBase;
                                this.expander.descriptionBase = unexpandedPlaylist.descriptionBase;
                                this.expander.typeBase = unexpandedPlaylist.typeBase;
                                expandedPlaylist = this.expander.addTracks(urls, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result, giving CANCELLED_EXPANDING; a
                    // null result without cancellation gives ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist, and
                            // currentPlaylist is then replaced with it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast3 = new Intent();
                                broadcast3.setAction("com.seltatix.indiafmradios.Audio100955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast3.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                broadcast3.putExtra("com.seltatix.indiafmradios.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast3);
                            }
                            // The save runs on the same worker before the next queued intent, so
                            // the status moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (autosave) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.seltatix.indiafmradios.PlaylistManager.extra.FILENAME"));
            } else {
                "com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.CANCEL".equals(s);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL acts at once even while
        // the worker is busy. It flags the service, marks the loader cancelled, cancels any
        // expander and stops the service, which leads to onDestroy. The intent is still passed on
        // to the queue, where onHandleIntent takes no action for it.
        if (!(intent == null || !"com.seltatix.indiafmradios.Audio100955.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
