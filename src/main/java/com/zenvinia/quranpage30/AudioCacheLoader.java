/*
 * Runs on its worker thread to load the cache file named in the FILENAME extra. It publishes the
 * map through AudioCacheService.putCache and answers with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The reply echoes FILENAME and MERGE_AND_DELETE so the receiver
 * can match it to its request.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, hands it over through AudioCacheService.putCache and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
        // The result starts as LOADED and is replaced only by a caught exception.
        String result = "LOADED";
        try {
            // putCache runs only when load returns, so a failed load publishes nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file is
            // told apart from a read or JSON error.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.zenvinia.quranpage30.AudioCacheLoader.broadcast." + result);
        // The DEFAULT category is added so receivers whose filters list it match the reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
        // The flag is passed back unchanged, and is false when the request did not set it.
        reply.putExtra("com.zenvinia.quranpage30.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenvinia.quranpage30.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
