/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in private shared preferences and reports results as local
 * broadcasts. The static sharedPlaylist links the steps: a load stores it, an expand reads it and
 * replaces it with the expanded result, and a save writes it out. A cancel request is caught in
 * onStartCommand, before queuing, and marks the current loader and expander through volatile
 * fields the worker also reads. Other components query the persisted status through the static
 * readStatus helpers without binding to the service.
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

public class Audio100931_PlaylistManager extends IntentService
{
    private static final String ACTION_BROADCAST_PREFIX_KEY = "com.seltatix.indiafmradios.Audio100931.PlaylistManager.broadcast.";

    private static final String ACTION_PREFIX_KEY = "com.seltatix.indiafmradios.Audio100931.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX_KEY + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX_KEY + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX_KEY + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX_KEY + "action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager with the DEFAULT category, so receivers must
     * register for these exact action strings in the same process.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX_KEY + "PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX_KEY + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX_KEY + "PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX_KEY + "PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX_KEY + "ERROR";

    /**
     * Extra keys use their own prefix, separate from the action prefixes, so senders and receivers
     * must use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_KEY = "com.seltatix.indiafmradios.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_KEY + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_KEY + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY + "SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; later expand and save intents read it.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never reset in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written to preferences; the error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio100931_PlaylistManager()
    {
        super("Audio100931_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist because that check
     * runs only when the max age is positive.
     */
    static Intent newLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio100931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for stale, missing, unreadable, cancelled or failed files. On cancel no status
     * is set, so the caller's LOADING remains; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        // Stored in the field before loading starts, so a cancel arriving mid-load can mark this
        // same loader.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is read before the load, then the file's timestamp is subtracted to get
                // its age; for example, now 10000 with timestamp 4000 gives age 6000, which is
                // STALE with max age 5000 and accepted with max age 0.
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    l1 -= loader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (l > 0L && (l1 < 0L || l1 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is notified here, before onHandleIntent replaces sharedPlaylist
                    // and broadcasts.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && s != null && !"".equals(s))
        {
            // SAVING is set here as well because the expand path calls this method directly
            // without setting it first.
            setStatus(PlaylistStatus.SAVING);
            // A loader that wraps the playlist replaces the field, so cancel and onDestroy act on
            // the save instead of on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(s);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Updates the field and preferences together; commit writes synchronously, so readStatus in
     * another component sees the new value at once.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        writeStatus("STATUS", playliststatus);
    }

    /**
     * Both the filename and the playlist id are optional and are left out of the intent when null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (s != null)
        {
            intent.putExtra(EXTRA_FILENAME, s);
        }
        if (s1 != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, s);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String s, PlaylistStatus playliststatus)
    {
        // This preferences file name and the "STATUS" key must match those in readStatus, or the
        // static queries would always see UNKNOWN.
        SharedPreferences preferences = getSharedPreferences("com.seltatix.indiafmradios.Audio100931.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(s, playliststatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX_KEY;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Busy means SAVING or EXPANDING, while isLoading also counts EXPANDING, so during an expand
     * both report true.
     */
    static boolean isBusy(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been written yet; stored values come only from writeStatus as
     * enum names, so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.seltatix.indiafmradios.Audio100931.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent call, and every broadcast
        // helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when no save is under way, so onDestroy does not
        // interrupt a save; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        // Any action other than LOAD, EXPAND or SAVE falls through all branches and does nothing.
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so isLoading reports true even
            // for a request that is about to fail.
            setStatus(PlaylistStatus.LOADING);
            String s = intent.getStringExtra(EXTRA_FILENAME);
            // The default max age applies only when the extra is absent; newLoadIntent always sets
            // 0.
            long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
            if (s == null || "".equals(s))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
            } else
            {
                Playlist playlist = loadPlaylist(s, l);
                // Cancellation wins over a result, so a playlist that finished loading just before
                // a cancel is thrown away and reported as CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                } else
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before broadcasting, so receivers
                        // calling getSharedPlaylist get the new one.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, s);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else
                {
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why no playlist came back.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, s);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            return;
        }
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already stored by an earlier load or expand; without one
            // the request fails at once.
            Playlist current = sharedPlaylist;
            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s1 = current.id;
            // Each resource id defaults to 0 when absent; the four string arrays are passed to
            // expand in the order files, titles, descriptions, track types.
            int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int i1 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String s2 = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test, so with the save extra set,
            // savePlaylist is still called and then reports ERROR_SAVING.
            boolean flag = !"".equals(s2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else
            if (current != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in the field so a cancel can reach it during expansion; the source
                    // playlist's id, owner class name and metadata are copied onto it.
                    expander = new Playlist.PlaylistExpander(current.id, current.ownerClassName);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(i);
                        String[] titles = resources.getStringArray(j);
                        String[] descriptions = resources.getStringArray(k);
                        String[] trackTypes = resources.getStringArray(i1);
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.creator = current.creator;
                        currentExpander.annotation = current.annotation;
                        currentExpander.info = current.info;
                        currentExpander.image = current.image;
                        expanded = currentExpander.expand(files, titles, descriptions, trackTypes);
                    }
                }
            }
            // Checked after expand returns, so a cancel that lands during expansion discards any
            // result and reports CANCELLED_EXPANDING with the source id.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s1);
                return;
            }
            if (expanded != null)
            {
                // Order: status EXPANDED, AudioService notified, shared playlist replaced and
                // broadcast, then the optional save moves the status on to SAVING and then SAVED
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    sharedPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (flag)
                {
                    savePlaylist(expanded, s2);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s1);
            }
            return;
        }
        if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever sharedPlaylist holds now; if nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // ACTION_CANCEL is handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach the loader and expander while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, but onHandleIntent
        // matches no branch for it.
        return super.onStartCommand(intent, i, j);
    }

}
