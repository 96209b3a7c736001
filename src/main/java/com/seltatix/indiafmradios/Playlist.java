/*
 * Holds a station's tracks with a current index and a play order, and steps through them by
 * direction, shuffle and repeat rules. PlaylistExpander builds one from parallel resource string
 * arrays, fetching M3U links over HTTP on the way, and PlaylistLoader writes one to a private JSON
 * file and reads it back. items never changes after construction; order is a permutation of item
 * indexes that only SHUFFLE mode reads, and currentIndex is an item index, not a position in
 * order. previous, next and shuffle map between positions and item indexes through indexAt.
 */
package com.seltatix.indiafmradios;

import android.content.Context;
import android.content.res.Resources;

import android.webkit.URLUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its play order, current track and shuffle and repeat modes.
 * Built by PlaylistExpander, saved and loaded by PlaylistLoader.
 */
public class Playlist extends PlaylistMetadata {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why next() is called: MANUAL for the user's Next, END_OF_TRACK for AudioService's own
     * advance when a track has ended.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Single-value modes; they are copied by the expander and saved by the loader, but nothing in
     * this class branches on them.
     */
    public enum LoadMode { AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode;
    public ExpandMode expandMode;
    /** The player's state on this list, as an activity last took it from AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Copied in the constructor and never changed afterwards, so item indexes handed out stay
     * valid for the list's life.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[position] is an item index. Used in SHUFFLE mode. */
    private int[] order;
    /**
     * An item index, or -1 for none; setCurrentIndex stores any value unchecked, and the getters
     * and move treat an out-of-range value the same as -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // Copies the caller's list so later changes to it do not reach this playlist; order starts
        // as the identity, e.g. [0, 1, 2] for three items.
        this.items = new ArrayList<AudioItem>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when a track type is <code>playlist</code>: such a list is not built from the
     * resources at once but expanded by the station's playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Only the track-type array is read; a single playlist entry anywhere is enough to return
        // true.
        for (String word : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.Type.parse(word) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when the row at index may be acted on (paused, stopped, started over). */
    public boolean isPlayableAt(int index) {
        return isValidIndex(index);
    }

    /** A diagnostics hook; this build checks nothing. */
    static void checkState() {
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match, so when several items match, the lowest index is
            // returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Plain string equality on uri; when a uri repeats, the first match wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at index (the key of its cache entry), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the previous track in play order (the shuffle order in SHUFFLE mode). At the
     * first track it wraps to the last only with ALL_TRACKS.
     *
     * @return false, with the index unchanged, when there is no track to go to
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Moves to the next track in play order (the shuffle order in SHUFFLE mode). With ONE_TRACK
     * an advance that is not MANUAL (AudioService's END_OF_TRACK) keeps the current index, so the
     * track plays again; the user's Next moves on. At the last track it wraps to the first only
     * with ALL_TRACKS.
     *
     * @return false, with the index unchanged, when there is no track to go to (the player stops)
     */
    public boolean next(AdvanceReason reason) {
        // Worked example: ONE_TRACK with current index 2 and END_OF_TRACK returns true with the
        // index still 2, while MANUAL moves on to the next track. With no valid current track,
        // ONE_TRACK falls through to an ordinary move.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL
                && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /**
     * Finds where the current item sits in play order, steps one position, and maps the new
     * position back to an item index. Example, SHUFFLE with order [2, 0, 1] and current index 0:
     * the item sits at position 1, step +1 gives position 2, so currentIndex becomes order[2] = 1.
     */
    private boolean move(int step) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = -1;
        // Scans every position because in SHUFFLE mode the current item can be anywhere; order is
        // a permutation, so at most one position matches. An invalid current index skips the loop
        // and leaves position at -1.
        for (int p = 0; p < count && isValidIndex(currentIndex); p++) {
            if (indexAt(p) == currentIndex) {
                position = p;
            }
        }
        // With no current track, both directions start at the first track in play order.
        int target = (position == -1) ? 0 : position + step;
        if (target < 0 || target >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps across either end: with 3 tracks, target 3 becomes 0 and target -1 becomes 2.
            target = (target + count) % count;
        }
        currentIndex = indexAt(target);
        return true;
    }

    private int indexAt(int position) {
        // In SEQUENTIAL mode a position is its own item index, so the shuffled order is ignored
        // but kept for a later switch back.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        // Builds the order inside out: each new index i lands in a random slot j in 0..i and the
        // value that was there moves to slot i. With 2 items, i=0 gives [0]; then j=0 gives [1, 0]
        // and j=1 gives [0, 1].
        Random random = new Random();
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // Swaps the current item into position 0 so next and previous continue from it; with no
        // current track (-1) nothing matches and the drawn order stays as it is.
        for (int p = 0; p < newOrder.length; p++) {
            if (newOrder[p] == currentIndex) {
                newOrder[p] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /** The same logical list: both have the same id. */
    public boolean matches(Object other) {
        // A null id never matches, not even against the same object.
        return (other instanceof Playlist) && id != null && id.equals(((Playlist) other).id);
    }

    /** The same tracks in the same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares through each list's order array whatever its shuffle mode, so the same tracks
        // in two different shuffles do not match.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int p = 0; p < order.length; p++) {
            if (!items.get(order[p]).isSameAs(other.items.get(other.order[p]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the station's four parallel arrays (files, titles, descriptions,
     * track types). A <code>playlist</code> entry is expanded: its M3U file is fetched and each
     * URL in it becomes a <code>stream</code> track. cancel() may be called from another thread.
     */
    public static class PlaylistExpander extends PlaylistMetadata {
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public LoadMode loadMode;
        public ExpandMode expandMode;
        /** The current index of the new playlist. */
        public int currentIndex = -1;

        private enum State { PENDING, RUNNING, EXPANDING, FINISHED }

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a thread polling isRunning, isPending or isExpanding sees the step addTracks
         * is on.
         */
        private volatile State state = State.PENDING;
        /**
         * Read by the loops in addTracks and addStreams, which stop at their next check once it is
         * set.
         */
        private volatile boolean cancelled;
        /**
         * Set by any failed playlist fetch and never cleared, so build returns null even when
         * every other entry was added.
         */
        private boolean failed;

        /** For an activity: the owner class is the activity's. */
        public PlaylistExpander(Context context) {
            // Takes the runtime class of the context, so passing an activity records that
            // activity's class name.
            ownerClassName = context.getClass().getName();
        }

        /** For a playlist manager: a new list for the playlist with this id and owner class. */
        public PlaylistExpander(String id, String ownerClassName) {
            this.id = id;
            this.ownerClassName = ownerClassName;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // The four arrays are read in parallel by index, so titles, descriptions and track
            // types must each be at least as long as files.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            state = State.RUNNING;
            // Cancelling stops before the next entry; the items added so far are kept and the
            // state still ends as FINISHED.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    state = State.EXPANDING;
                    // A failed fetch is logged and skipped so later entries are still read; the
                    // IOException covers a malformed URL, a non-HTTP address and any read error.
                    try {
                        addStreams(files[i], titles[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                    state = State.RUNNING;
                } else {
                    // Any other type becomes one track whose uri is the file string as given.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            state = State.FINISHED;
            return this;
        }

        /** Fetches an M3U playlist and adds its URLs as streams, titled by #EXTINF or the link's title. */
        private void addStreams(String url, String title, String description) throws IOException {
            // new URL throws MalformedURLException, itself an IOException, before the
            // network-address check is reached.
            URL base = new URL(url);
            // URLUtil.isNetworkUrl accepts only http and https addresses.
            if (!URLUtil.isNetworkUrl(url)) {
                throw new IOException("Not an HTTP address: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String lineTitle = null;
                // The cancel flag is checked once per line; a cancelled read keeps the streams
                // already added and build then returns that partial list.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        // Example: a line #EXTINF:-1,News Live gives the title News Live to the
                        // next URL line.
                        lineTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Lines resolve against the playlist's own URL, so a relative line such as
                        // s1.mp3 names a file in the same directory as the playlist.
                        items.add(new AudioItem(new URL(base, line).toString(),
                                (lineTitle == null || lineTitle.length() == 0) ? title : lineTitle,
                                description, AudioItem.Type.STREAM));
                        // Reset so an #EXTINF title labels only the URL right after it; a URL with
                        // no title of its own takes the link's title.
                        lineTitle = null;
                    }
                }
            } finally {
                // Runs on every exit from the read, including a read error and a cancellation.
                connection.disconnect();
            }
        }

        /** The new playlist, or null when a playlist link could not be fetched. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The constructor copies items, so the new playlist shares no list with the expander.
            Playlist playlist = new Playlist(items);
            copyTo(playlist);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadMode = loadMode;
            playlist.expandMode = expandMode;
            // Set before shuffling so that shuffle() puts this track first in the play order.
            playlist.currentIndex = currentIndex;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** addTracks(files, titles, descriptions, trackTypes).build() in one step. */
        public Playlist expand(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
            return addTracks(files, titles, descriptions, trackTypes).build();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // True for the whole of addTracks, including while a link is being fetched.
            return state == State.RUNNING || state == State.EXPANDING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Fetching a playlist link. */
        public boolean isExpanding() {
            return state == State.EXPANDING;
        }
    }

    /**
     * Saves a playlist to an app-private file and loads it back. The file is JSON: the save time
     * ("timestamp", ms since the epoch), the text fields of PlaylistMetadata, the modes, the
     * current index, the shuffle order and the items.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLING, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file, ms since the epoch: set by save(), read back by load(). */
        public long timestamp;
        /**
         * Set by the one-argument constructor for save, or by a successful load; null otherwise.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a file written by save(); then timestamp and getPlaylist() give its contents.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            try {
                // openFileInput throws FileNotFoundException for a missing file; it goes through
                // the IOException catch below, which sets FAILED.
                Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                StringBuilder text = new StringBuilder();
                try {
                    char[] buffer = new char[8192];
                    int count;
                    // Reads in 8192-char chunks and checks for cancellation between chunks.
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load returns without parsing, leaving timestamp and playlist as they
                // were and the state as the canceller set it.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // getLong throws JSONException when the key is missing, which the catch turns into
                // an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // Moves to FINISHED only if no other thread switched the state to CANCELLING or
                // CANCELLED while the text was being parsed.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * context is not read; the result is the playlist that was saved or loaded, and null
         * before either.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                // The time is taken before writing but stored in timestamp only after the write
                // has closed without error.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            // CANCELLING and CANCELLED both count, so load stops on either.
            return state == LoaderState.CANCELLED || state == LoaderState.CANCELLING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            try {
                for (Field field : fields()) {
                    // When field.get returns null, put with a null value removes the key, so that
                    // field is simply absent from the file.
                    json.put(field.getName(), field.get(playlist));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // A null mode is put as null, which leaves the key out; fromJson then keeps the mode
            // null through its has check.
            json.put("loadMode", (playlist.loadMode != null) ? playlist.loadMode.name() : null);
            json.put("expandMode", (playlist.expandMode != null) ? playlist.expandMode.name() : null);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            JSONArray items = new JSONArray();
            // order records the permutation, while items is written in item-index order because
            // items.get(p) uses p directly; fromJson reads back the same layout.
            for (int p = 0; p < playlist.order.length; p++) {
                order.put(playlist.order[p]);
                AudioItem item = playlist.items.get(p);
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.word())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            json.put("order", order);
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Items are rebuilt first because the Playlist constructor sizes order from them.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri and type are required and a missing one throws JSONException; title,
                // description, album, artist and year fall back to null.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.parse(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            try {
                for (Field field : fields()) {
                    // Only keys present in the file are set, so fields left out keep their
                    // defaults.
                    if (json.has(field.getName())) {
                        field.set(playlist, json.get(field.getName()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // valueOf throws IllegalArgumentException on an unknown name, which load reports as
            // not a saved playlist.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            if (json.has("loadMode")) {
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            }
            if (json.has("expandMode")) {
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            // Restored as saved, without a range check against the item count.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // Reads exactly as many order entries as there are items; a shorter array throws
            // JSONException.
            for (int p = 0; p < playlist.order.length; p++) {
                playlist.order[p] = order.getInt(p);
            }
            return playlist;
        }
    }
}
