/*
 * Runs on its worker thread to take the map that AudioCacheService holds under the FILENAME extra
 * and write it to internal storage, then sends a local SAVED or ERROR broadcast that echoes
 * FILENAME. onCreate puts the service in the foreground before any intent is handled.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME and answers SAVED or ERROR.
 * Started with startForegroundService, so it shows its notification (channel "audio_cache",
 * made by AudioCacheService) as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread a different name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // R.id.audio_cache_notification serves as the notification id, and the stock sync icon is
        // its small icon.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
        // The map is looked up when the intent is handled, so what gets written is whatever
        // AudioCacheService holds at that moment.
        Intent reply = new Intent(save(AudioCacheService.getCache(filename), filename)
                ? "com.zenvinia.quranpage30.AudioCacheSaver.broadcast.SAVED"
                : "com.zenvinia.quranpage30.AudioCacheSaver.broadcast.ERROR");
        // Unlike the loader's reply, this one carries only FILENAME.
        reply.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
        broadcast(reply);
    }

    /** False, to be answered with ERROR, when there is no map or it cannot be written. */
    final boolean save(AudioCacheMap map, String filename) {
        // When no map is published under that name, the answer is ERROR and the file is not
        // touched.
        if (map == null) {
            return false;
        }
        try {
            map.save(this, filename);
            return true;
        } catch (IOException e) {
            // Any IOException from building or writing the JSON becomes false; AtomicFile has
            // already restored the old file on a failed write.
            return false;
        }
    }

    final void broadcast(Intent reply) {
        // The DEFAULT category is added so receivers whose filters list it match the reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
