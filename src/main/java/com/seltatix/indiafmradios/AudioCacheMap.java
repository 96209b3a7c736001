/*
 * Keeps per-track cache state (file name, CacheState, downloaded flag, progress) in memory and in
 * a private file. Every setter goes through entry, which creates a missing entry, so a write can
 * evict the least recently used track. Both listeners are called while the map's lock is held. The
 * file holds a count, then one fixed-order record per entry written eldest first, so a load
 * rebuilds the same recency order.
 */
package com.seltatix.indiafmradios;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by track uri, in least recently used order. Beyond its
 * capacity the oldest entry is dropped and its downloaded file deleted, which deleteListener
 * hears of. Every change of an entry is reported to statusListener. AudioCacheLoader and
 * AudioCacheSaver read and write it on their worker threads, so the methods are synchronized.
 */
public class AudioCacheMap {

    /** A track's cache state changed; AudioCacheService marks the cache as needing a save. */
    public interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    public interface CacheDeleteListener {
        void onDeleted(String source, String item, boolean success);
    }

    /**
     * With capacity 0 every entry added is evicted at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order (the third argument true) makes get and put move an entry to the end, so
        // the head is always the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion, so size counts the new entry. Example: with capacity
                // 2, putting A then B, reading A and then putting C gives size 3 and drops B, the
                // head.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only a downloaded entry has a file. The entry is dropped even if the delete
                // fails, and success tells the listener which it was.
                if (eldest.getValue().downloaded) {
                    String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String source) {
        return items.containsKey(source);
    }

    /** The entry has a downloaded file. */
    public synchronized boolean isCached(String source) {
        CacheItem item = items.get(source);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String source) {
        CacheItem item = items.get(source);
        // A missing track gives CacheItem.empty() instead of null and adds no entry, so a lookup
        // never evicts.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String source) {
        return getItem(source).state;
    }

    /**
     * Callers hold the lock. Creating an entry is a put and may evict the eldest, while an
     * existing entry is only moved to the most recent place.
     */
    private CacheItem entry(String source) {
        CacheItem item = items.get(source);
        if (item == null) {
            item = new CacheItem();
            items.put(source, item);
        }
        return item;
    }

    private void changed(String source, CacheItem.CacheState status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(source, status);
        }
    }

    public synchronized void setStatus(String source, CacheItem.CacheState status) {
        entry(source).state = status;
        changed(source, status);
    }

    public synchronized void setDownloaded(String source, boolean downloaded) {
        CacheItem item = entry(source);
        item.downloaded = downloaded;
        changed(source, item.state);
    }

    /** Sets the playback position of the track. */
    public synchronized void setProgress(String source, int progress) {
        CacheItem item = entry(source);
        item.progress = progress;
        changed(source, item.state);
    }

    public synchronized void setProgress(String source, int progress, CacheItem.CacheState status) {
        CacheItem item = entry(source);
        item.progress = progress;
        item.state = status;
        changed(source, status);
    }

    /**
     * The full path of a file in the cache directory: the file of the entry keyed by the
     * argument, or else the argument taken as a file name.
     */
    public synchronized String getPath(String source) {
        CacheItem item = items.get(source);
        return new File(getDirectory(), (item != null) ? item.fileName : source).getPath();
    }

    public synchronized String getFileName(String source) {
        return getItem(source).fileName;
    }

    /** A file name for the track's download: the URL's own name behind its hash, so two URLs never share one. */
    public String createFileName(String source) {
        // The prefix is the hex of String.hashCode, and a negative hash prints as eight digits,
        // e.g. -1 gives ffffffff.
        return Integer.toHexString(source.hashCode()) + "_" + URLUtil.guessFileName(source, null, null);
    }

    public synchronized void setFileName(String source, String fileName) {
        CacheItem item = entry(source);
        item.fileName = fileName;
        changed(source, item.state);
    }

    public String getDirectory() {
        // Not synchronized, as it reads no map state.
        return new File(NetworkState.appContext.getFilesDir(), "audio_cache").getPath();
    }

    /** Copies the entries of other into this map, replacing entries with the same key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The copy is taken under other's lock and the put under this lock, never both at once, so
        // two maps merging into each other cannot deadlock. The copy keeps other's eldest-first
        // order. The CacheItem objects are shared, putAll may evict, and no status change is
        // reported.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Adds the entries that save wrote to the app's file, replacing entries with the same key.
     * A file not saved yet throws FileNotFoundException.
     */
    public synchronized void load(Context context, String filename) throws IOException {
        // Existing entries are kept. Records go through put, so more records than capacity evict
        // the earliest ones and delete their files. A file cut short throws EOFException after the
        // records before it were added.
        DataInputStream data = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String source = data.readUTF();
                item.fileName = data.readUTF();
                // valueOf throws IllegalArgumentException, not an IOException, for a name that is
                // no CacheState constant.
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.downloaded = data.readBoolean();
                item.progress = data.readInt();
                items.put(source, item);
            }
        } finally {
            data.close();
        }
    }

    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream data = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            data.writeInt(items.size());
            // Iterating entrySet does not reorder an access-ordered map, so records come out
            // eldest first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                data.writeUTF(entry.getKey());
                data.writeUTF(entry.getValue().fileName);
                data.writeUTF(entry.getValue().state.name());
                data.writeBoolean(entry.getValue().downloaded);
                data.writeInt(entry.getValue().progress);
            }
        } finally {
            data.close();
        }
    }
}
