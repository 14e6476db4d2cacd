/*
 * Read-only lookups by track key: the entry, whether one exists, whether its file is there, and
 * its path.
 */
package com.zenvinia.quranpage30;

/** What the download cache answers about a track: shared by AudioCacheService and its AudioCacheMap. */
public interface AudioCacheApi {
    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean hasFile(String key);

    String getFilePath(String key);
}
