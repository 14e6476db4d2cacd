package com.zenvinia.quranpage30;

/** Told of every state change of a cache entry. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemState status);
}
