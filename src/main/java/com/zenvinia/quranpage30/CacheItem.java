/*
 * Holds one track's cache entry as mutable fields. A new one is not kept, has an empty file name,
 * is in state NONE and has progress 0.
 */
package com.zenvinia.quranpage30;

/** One track in the download cache: its state, its file and whether that file is kept. */
public class CacheItem {
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /** An absolute path, or a name under AudioCacheMap.getDirectory(). */
    public String fileName = "";
    public CacheItemState state = CacheItemState.NONE;
    public int progress;

    /** What callers get for a track the cache does not hold. */
    public static CacheItem empty() {
        // Each call builds a new instance, so a caller may change it without touching any entry
        // the cache holds.
        return new CacheItem();
    }
}
