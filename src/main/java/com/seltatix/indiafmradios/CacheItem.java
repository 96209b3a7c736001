/*
 * Mutable public fields describe one cached track, and a single shared instance stands for a
 * missing entry.
 */
package com.seltatix.indiafmradios;

/**
 * One entry of an AudioCacheMap: the cache state of a track (keyed by its uri), the name of its
 * file in the cache directory, whether that file is downloaded, and the playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, ERROR, CANCELLED
    }

    /**
     * Shared and mutable, so a write to a field of empty() is seen by every caller that holds it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int progress;

    /** The "no entry" value, one shared object. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
