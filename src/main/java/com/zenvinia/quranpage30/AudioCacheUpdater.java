/*
 * Records one finished download in a cache map. It takes the map AudioCacheService still holds
 * under the request's file name, or else loads that file, or else starts an empty one. It marks
 * the track as downloaded at its path, saves through the inherited save, and broadcasts SAVED or
 * ERROR depending on what save returns.
 */
package com.zenvinia.quranpage30;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was requested for, when that file is no
 * longer AudioCacheService's current one: the map still held in memory, or else the file itself.
 * Answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenvinia.quranpage30.extra.KEY");
        String path = intent.getStringExtra("com.zenvinia.quranpage30.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                map = AudioCacheMap.load(this, filename);
            }
        } catch (FileNotFoundException e) {
            // A cache file that does not exist yet is no failure: the download is recorded in a
            // fresh map, so it is not lost.
            map = new AudioCacheMap(null);
        } catch (IOException e) {
            // left null: answered with ERROR
        }
        if (map != null) {
            // The path, the kept flag and the DOWNLOADED state are always set together, so later
            // lookups never see a path without the matching state.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
        }
        Intent reply = new Intent(save(map, filename)
                ? "com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.SAVED"
                : "com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.ERROR");
        // KEY, PATH and the autoplay extras go back with the request's other extras
        reply.putExtras(intent);
        broadcast(reply);
    }
}
