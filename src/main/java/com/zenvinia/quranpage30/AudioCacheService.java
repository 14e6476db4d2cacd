/*
 * Keeps a map of audio URIs to locally cached files for the current cache file, and coordinates
 * separate services that download files, save and load cache files, and update other cache files.
 * Work leaves this service as intents to those services. Their results come back as local
 * broadcasts to four receivers registered in onCreate, which update the map, adjust the foreground
 * state and re-broadcast AudioCache.* events. A static registry pairs cache filenames with maps,
 * because the intents sent to the saver carry only a filename. The shared state is the in-flight
 * markers saverFileName and loaderFileName, activeCount with queuedUris, and the lastChangeTime
 * and lastSaveTime stamps, all of which rely on onCreate having set the broadcaster.
 */
package com.zenvinia.quranpage30;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods below read whichever map is current in `cache` and fall back to empty
 * results once onDestroy has set it to null; the rest of the class reacts to intents and local
 * broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Given to every map this service adopts: in the field initializer, onCreate, switchFile and
     * the merge branch of the loader receiver. A delete reported by any of them therefore becomes
     * a DELETED broadcast, or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFileName. switchFile and the merge branch replace the object rather than
     * editing it, so code holding an old reference keeps the old map; onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    LocalBroadcastManager broadcaster;

    /**
     * Empty means no cache file has been chosen yet; switchCurrentFile tests for that, so its
     * first call carries the in-memory entries over instead of saving them under an empty name.
     */
    private String currentFileName = "";

    /**
     * Attached to the current map. Every status change stamps lastChangeTime, sends a
     * STATUS_CHANGE broadcast with the key and the state's enum name, and is then passed on to
     * externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemState status) {
            // This stamp is what hasChanged compares with lastSaveTime, so any status change after
            // the last save started marks the map as needing a save.
            lastChangeTime = System.currentTimeMillis();
            String action = "com.zenvinia.quranpage30.AudioCache.broadcast.STATUS_CHANGE";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenvinia.quranpage30.extra.STATUS", status.name());
            intent.putExtra("com.zenvinia.quranpage30.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (null != externalListener) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Static, so entries outlive a single service instance; created lazily by putCache as a
     * ConcurrentHashMap, which allows concurrent access.
     */
    private static Map<String, AudioCacheMap> cacheMap = null;
    /**
     * A null or empty key is ignored, and a null map removes the key. So putCache("a.dat", null)
     * drops that entry, while putCache("", m) does nothing.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(key, cache);
                } else {
                    cacheMap.remove(key);
                }
            }
        }
    }
    /** The file of a downloaded uri in the screens' cache ("audio_cache.dat"), or null. */
    static String getDownloadedFile(String uri) {
        // Reads only the static registry, so the result stays null until some map has been stored
        // under that name; getFilePath is asked only when hasFile is true.
        AudioCacheMap cache = getCache("audio_cache.dat");
        return cache != null && cache.hasFile(uri) ? cache.getFilePath(uri) : null;
    }
    /**
     * Returns null for a null or empty key, before the first putCache, and for names never stored.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (cacheMap != null) {
                result = cacheMap.get(key);
            }
        }
        return result;
    }

    /**
     * Handles the saver's outcome broadcasts. Each branch acts only when the filename equals
     * saverFileName, so a result for a save this instance did not start, or has already handled,
     * is ignored. Each branch then clears saverFileName and starts a pendingFileName load if one
     * is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvinia.quranpage30.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // Uses the save's start time rather than now, because a change stamped while
                    // the save ran may be missing from the saved data. Example: save starts at
                    // 1000, a status change comes at 1005, SAVED arrives at 1010; lastSaveTime
                    // becomes 1000, and 1005 > 1000 keeps hasChanged true.
                    lastSaveTime = saveStartTime;
                    String saved_action = "com.zenvinia.quranpage30.AudioCache.broadcast.SAVED";
                    Intent saved_intent = new Intent();
                    saved_intent.setAction(saved_action);
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved_intent);

                    // While saverFileName holds a name, startSaving drops further requests for
                    // that same name, so it must be cleared on every outcome or that file could
                    // not be saved again.
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Runs after saverFileName is cleared, so the load only starts once the
                        // pending save has ended.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // A cancelled save is reported as CANCELLED with the filename; lastSaveTime
                    // stays unchanged, so the map still counts as changed.
                    AudioCacheService.this.broadcastCancelled(filename);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // A failed save sends the generic ERROR broadcast with an empty FILE extra
                    // and, as with a cancel, leaves lastSaveTime untouched.
                    AudioCacheService.this.notifyError();
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and unregistered in onDestroy; null outside that span means not
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in flight, or empty when none; it is null only until onCreate sets it.
     */
    private String saverFileName;

    /**
     * Saves the current map under currentFileName only when hasChanged is true; startSaving then
     * drops the request if currentFileName is empty or a save for it is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }
    /**
     * Zero until the first SAVED broadcast, then the start time of the last successful save.
     */
    private long lastSaveTime;
    /** When the save in flight started: a change after it may be missing from that save. */
    private long saveStartTime;
    /**
     * Raised by status changes, completed loads and merges; compared with lastSaveTime in
     * hasChanged.
     */
    private long lastChangeTime;

    private StatusListener externalListener;

    /**
     * URIs handed to the downloader or reported as downloading. It is kept null when empty: each
     * removal sets it to null once the set is empty, and isQueued treats null as empty.
     */
    private Set<String> queuedUris;

    /**
     * A filename waiting to be loaded after the current save ends; startLoading and the LOADED
     * handler clear it when that name is loaded.
     */
    private String pendingFileName = "";
    /**
     * Filename of the non-merge load in flight, or empty; startLoading will not start a second
     * load for the same name while it is set.
     */
    private String loaderFileName;

    /**
     * Persists "notfound_<filename>" = true in the private preferences file "AudioCacheService";
     * loadIfMissing reads the same key and skips merge loads for names marked there. apply writes
     * asynchronously, and a null or empty filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    // Set a note that the file with given filename doesn't exist
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for the given map unless the filename is null or empty, the map is null, or
     * a save under that filename is already in flight.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(saverFileName)) {
                    Context context = AudioCacheService.this;
                    Intent intent = new Intent(context, AudioCacheSaver.class);
                    // The intent carries only the filename, so the map is placed in the static
                    // registry under that name before the saver is started.
                    AudioCacheService.putCache(filename, cache);
                    intent.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
                    saverFileName = filename;
                    // Stamped before the saver starts, so a status change during the save gets a
                    // later time and survives the lastSaveTime update on SAVED.
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat starts it with startForegroundService on API 26 and later, and
                    // with startService before that.
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        }
    }

    /**
     * Handles loader outcomes. LOADED arrives in two modes selected by the MERGE_AND_DELETE extra,
     * which loadIfMissing sets and startLoading does not. CANCELLED and non-merge errors are
     * matched against loaderFileName, while merge-load failures only mark the file as not found or
     * are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Either the cache of the current filename was loaded (merge = false),
                    // or another cache file was loaded to be merged into the current cache
                    // and then deleted (merge = true)
                    boolean merge = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (filename != null && filename.length() > 0) {
                            // A merge load that names the current file is ignored; only loads for
                            // other cache files are folded in.
                            if (!filename.equals(currentFileName)) {
                                // If the registry holds no map under the loaded name, nothing
                                // happens at all: no merge, no file deletion and no not-found
                                // mark.
                                AudioCacheMap mergeFrom = getCache(filename);
                                if (mergeFrom != null) {
                                    if (mergeFrom != null) {
                                        // The loaded map gets this service's listeners before it
                                        // becomes current, so its later deletes and status changes
                                        // are reported.
                                        mergeFrom.deleteListener = deleteListener;
                                        mergeFrom.statusListener = statusListener;
                                        if (mergeFrom != cache && cache != null) {
                                            // mergeFrom is called on the loaded map with the
                                            // current map as argument, and the loaded object, not
                                            // the old one, becomes current.
                                            mergeFrom.mergeFrom(cache);
                                        }
                                        cache = mergeFrom;
                                        // Store the merged cache under the current filename
                                        putCache(currentFileName, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File deleteFile = AudioCacheService.this.getFileStreamPath(filename);
                                    String deletePath = deleteFile.getAbsolutePath();
                                    if (deleteFile.exists()) {
                                        // Delete the cache file that was merged
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                                // No feedback needed
                                            }
                                        }).execute(deletePath);
                                    }
                                    // After the merge the source file is treated as gone, so
                                    // loadIfMissing will not request this merge again, even if the
                                    // file did not exist or its delete fails.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMap != null) {
                                            // The merged map now lives only under currentFileName;
                                            // the entry under the merged file's name is dropped.
                                            cacheMap.remove(filename);
                                        }
                                    }
                                    // The merged entries are not yet in the current cache file, so
                                    // the map is marked changed and the next saveIfChanged writes
                                    // it.
                                    lastChangeTime = System.currentTimeMillis();
                                    AudioCacheService.this.broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, since
                        // currentFileName has changed meanwhile.
                        if (filename.equals(currentFileName)) {
                            // When the registry holds a different map under this name, switchFile
                            // adopts it, gives it the listeners and merges the old current map
                            // into it. Otherwise it keeps the current entries under this name.
                            switchFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // A completed load counts as a change, so the merged result gets saved
                            // at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // Cleared only after switchFile, because startLoading inside
                            // switchFile compares against it and must not start a repeat load for
                            // this name.
                            loaderFileName = "";
                        }
                    }
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                // Only the load this service is tracking is reported as cancelled.
                if (filename != null && filename.equals(loaderFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.MERGE_AND_DELETE", false);
                // A missing source file for a merge is not an error; marking it lets loadIfMissing
                // skip it from now on.
                if (merge) {
                    // Remember that this cache file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFileName)) {
                        AudioCacheService.this.notifyError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the tracked non-merge load
                // reports the generic ERROR.
                if (!merge && filename != null && filename.equals(loaderFileName)) {
                    AudioCacheService.this.notifyError();
                    loaderFileName = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles results from the updater, which this service starts for downloads that belong to
     * another cache file (see the DOWNLOADED branch below). Each outcome for a URI found in
     * queuedUris removes it and lowers activeCount once. SAVED also fires any autoplay intent and
     * re-broadcasts DOWNLOADED whether or not the URI was queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.zenvinia.quranpage30.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that was cancelled meanwhile throws
                                // CanceledException, which is ignored so the rest of the handling
                                // still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only queued URIs lower the count, and the URI is removed first, so a second
                    // broadcast for it cannot lower activeCount again.
                    if (isQueued(uri)) {
                        // Remove this URI from the queued set
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        activeCount--;
                        // Clamped at zero. Reaching it means no counted downloads are left, so a
                        // changed map is saved and the service leaves foreground, removing its
                        // notification.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        // Remove this URI from the queued set
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isQueued(uri)) {
                        // Remove this URI from the queued set
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts a plain (non-merge) load of the named cache file and records it in loaderFileName; a
     * null or empty name, or the load already in flight, is ignored.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loaderFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
                loaderFileName = filename;
                // Uses startService, unlike the saver and updater, which are started as foreground
                // services.
                startService(intent);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Generic failure signal with an empty FILE extra; the saver and loader handlers send it, as
     * does the downloader error branch when no message is available.
     */
    final void notifyError() {
        String action = "com.zenvinia.quranpage30.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvinia.quranpage30.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receives every FileDownloader broadcast, including those for downloads started under other
     * cache files, and filters them with currentFile and cache.hasEntry.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String broadcastAudioCacheFilename = intent.getStringExtra("com.zenvinia.quranpage30.extra.AUDIO_CACHE_FILENAME");
            // Broadcasts for the current cache file are always handled, those for other
            // cache files only if the URI has an entry in the current cache
            boolean currentFile = broadcastAudioCacheFilename != null
                    && broadcastAudioCacheFilename.equals(currentFileName);

            if ("com.zenvinia.quranpage30.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                // A URI outside the current cache file is still handled when the current map has
                // an entry for it.
                if (uri != null && uri.length() > 0 && (currentFile || cache.hasEntry(uri))) {
                    String path = intent.getStringExtra("com.zenvinia.quranpage30.extra.TO_PATH");
                    cache.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
                    // Tracks the URI as queued without raising activeCount; only download raises
                    // the count.
                    trackQueued(uri);
                    String broadcastAction = "com.zenvinia.quranpage30.AudioCache.broadcast.DOWNLOADING";
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(broadcastAction);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.zenvinia.quranpage30.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.zenvinia.quranpage30.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.zenvinia.quranpage30.extra.TO_PATH");
                        // Sets the flag that deleteCached clears again, then the DOWNLOADED state.
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // For the current cache file every DOWNLOADED lowers the count; for
                        // another file, only if the URI is in queuedUris. Example: a URI queued
                        // here and later reported with an older cache filename still lowers the
                        // count, while one never queued here does not.
                        boolean hardDecrement = currentFile;
                        if (!hardDecrement) {
                            hardDecrement = isQueued(uri);
                        }
                        // Unlike the CANCELLED and ERROR branches, the URI is removed from
                        // queuedUris even when the count is not lowered.
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (hardDecrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map had no entry for the URI, provided the
                    // broadcast names a cache file; a missing filename, URI or path skips the
                    // update.
                    if (!currentFile) {
                        // Let the updater mark the file as downloaded in the cache file
                        // the download was requested for
                        String updatePath = intent.getStringExtra("com.zenvinia.quranpage30.extra.TO_PATH");
                        if (broadcastAudioCacheFilename != null && !broadcastAudioCacheFilename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (updatePath != null && !updatePath.isEmpty()) {
                                    String updateAction = "com.zenvinia.quranpage30.AudioCacheUpdater.action.SET_DOWNLOADED";
                                    Context updateContext = AudioCacheService.this.getApplicationContext();
                                    Class<?> updateClass = AudioCacheUpdater.class;
                                    Intent updateIntent = new Intent(updateAction, null, updateContext, updateClass);
                                    if (null != intent) {
                                        // Copies every extra of the download broadcast, including
                                        // AUTOPLAY and AUTOPLAY_INTENT, before the three explicit
                                        // extras below set the cache file, key and path.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.zenvinia.quranpage30.extra.AUDIO_CACHE_FILENAME", broadcastAudioCacheFilename);
                                    updateIntent.putExtra("com.zenvinia.quranpage30.extra.KEY", uri);
                                    updateIntent.putExtra("com.zenvinia.quranpage30.extra.PATH", updatePath);
                                    // Started as a foreground service; broadcasts from the updater
                                    // are handled by AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.zenvinia.quranpage30.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cache.hasEntry(uri))) {
                    long loaded = intent.getLongExtra("com.zenvinia.quranpage30.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.zenvinia.quranpage30.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zenvinia.quranpage30.extra.TO_PATH");
                    // Shows only the last path segment. Example: for "/storage/audio/001.mp3",
                    // lastIndexOf('/') is 14 and the substring from 15 is "001.mp3"; a path with
                    // neither '/' nor '\\' is shown whole.
                    String shortPath = "";
                    if (path != null) {
                        shortPath = path;
                        int lastSlash = shortPath.lastIndexOf('/');
                        // The backslash is only searched for when there is no forward slash.
                        if (lastSlash < 0) {
                            lastSlash = shortPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            lastSlash = lastSlash + 1;
                            shortPath = shortPath.substring(lastSlash);
                        }
                    }
                    // The builder is shared, so this content text stays on it until download
                    // resets it to an empty string.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int) max, (int) loaded, false)
                            .build();
                    // Uses the id passed to startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.zenvinia.quranpage30.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cache.hasEntry(uri))) {
                    cache.setState(uri, CacheItem.CacheItemState.CANCELLED);
                    // Same rule as for DOWNLOADED, but here the URI is removed from queuedUris
                    // only when the count is lowered.
                    boolean hardDecrement = currentFile;
                    if (!hardDecrement) {
                        hardDecrement = isQueued(uri);
                    }
                    if (hardDecrement) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.zenvinia.quranpage30.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cache.hasEntry(uri))) {
                    cache.setState(uri, CacheItem.CacheItemState.ERROR);
                    // A downloader message is forwarded in the FILE extra of the ERROR broadcast;
                    // without one, notifyError sends an empty FILE.
                    String errMsg = intent.getStringExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        String errBroadcast = "com.zenvinia.quranpage30.AudioCache.broadcast.ERROR";
                        Intent errIntent = new Intent();
                        errIntent.setAction(errBroadcast);
                        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errIntent.putExtra("com.zenvinia.quranpage30.extra.FILE", errMsg);
                        broadcaster.sendBroadcast(errIntent);
                    } else {
                        AudioCacheService.this.notifyError();
                    }
                    boolean hardDecrement = currentFile;
                    if (!hardDecrement) {
                        hardDecrement = isQueued(uri);
                    }
                    if (hardDecrement) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Strictly greater: a change stamped in the same millisecond as the last save counts as
     * already saved. lastSaveTime is only set when the saver reports SAVED, to the time that save
     * started.
     */
    private boolean hasChanged() {
        // Both stamps start at 0, so a fresh service reports no change until the first status
        // change, load or merge.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Makes newFilename current. If the registry has no map for it, a fresh map is used (or, with
     * merge, the current map is kept); that map is stored under the name and a load is started.
     * Otherwise the registered map gets the listeners and, with merge, the old current map is
     * merged into it.
     */
    private void switchFile(String newFilename, boolean merge) {
        AudioCacheMap newCache = getCache(newFilename);
        if (newCache == null) {
            // With merge, the entries in memory stay: the current map goes on under the new name
            if (!merge || cache == null) cache = new AudioCacheMap(deleteListener);
            // The listener is attached in both cases of the preceding line, since a fresh map
            // starts without it.
            cache.statusListener = statusListener;
            // Stored before startLoading, so the name already resolves to a map while the load
            // runs.
            putCache(newFilename, cache);
            startLoading(newFilename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge) {
                if (cache != null) {
                    // Skipped when both are the same object, which happens when the registry entry
                    // for the new name is the map already in use.
                    if (newCache != cache) {
                        // Keep the files downloaded into the previous cache
                        newCache.mergeFrom(cache);
                    }
                }
            }
            cache = newCache;
        }
        // Set last in both branches, after cache holds the map for the new name.
        currentFileName = newFilename;
    }

    /**
     * Null-safe: false when no URI is queued or uri is null.
     */
    final boolean isQueued(String uri) {
        return null != queuedUris && null != uri && queuedUris.contains(uri);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once for channel "audio_cache" and reused, so every call returns the same builder;
     * callers change only content text and progress before build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // Progress updates don't alert again
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Downloads handed to the downloader and not yet finished, cancelled or failed. It never drops
     * below zero, since every decrement clamps it.
     */
    private int activeCount = 0;

    /**
     * Set in onCreate; the progress handler uses it to update the foreground notification.
     */
    private NotificationManager notificationManager;

    final void broadcastDownloaded(String uri, String path) {
        String action = "com.zenvinia.quranpage30.AudioCache.broadcast.DOWNLOADED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", uri);
        intent.putExtra("com.zenvinia.quranpage30.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already queued, when its cached file still exists, or when a
     * download was started. Returns false when there is no map, the URI is null or empty, or
     * NetworkUtils reports no connection.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPending) {
        // Checked before the overwrite test, so overwrite=true does not restart a download that is
        // already queued.
        if (isQueued(uri)) {
            return true;
        }

        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                boolean present = false;
                if (!overwrite) {
                    // Without overwrite, a cached entry whose file still exists is reused
                    present = cache.hasFile(uri);
                    if (present) {
                        String filePath = cache.getFilePath(uri);
                        File file = new File(filePath);
                        // An entry whose file has vanished falls through to a new download.
                        if (file.exists()) {
                            cache.setState(uri, CacheItem.CacheItemState.READY);
                            String action = "com.zenvinia.quranpage30.AudioCache.broadcast.ALREADY_IN_CACHE";
                            Intent intent = new Intent();
                            intent.setAction(action);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", uri);
                            intent.putExtra("com.zenvinia.quranpage30.extra.TO_PATH", filePath);
                            broadcaster.sendBroadcast(intent);
                            return true;
                        }
                    }
                }
                // Offline, nothing is counted or started and the method returns false.
                if (NetworkUtils.isConnected()) {
                    Notification foregroundNotification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count is raised for every download handed to the downloader. Only the
                    // downloader and updater broadcasts handled above lower it again, and
                    // foreground mode ends when it reaches zero.
                    activeCount = activeCount + 1;
                    // startForeground uses the shared builder's notification with the content text
                    // reset to empty.
                    startForeground(R.id.audio_download_notification, foregroundNotification);
                    cache.setState(uri, CacheItem.CacheItemState.QUEUED);
                    // Make sure the cache directory exists
                    new File(cache.getDirectory()).mkdirs();
                    // The temporary path is stored on the entry first and TO_PATH is read back
                    // from the entry, so both refer to the same path.
                    String path = cache.createTempPath(uri);
                    cache.setFilePath(uri, path);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", uri);

                    String outputFilePath = cache.getFilePath(uri);
                    intent.putExtra("com.zenvinia.quranpage30.extra.TO_PATH", outputFilePath);
                    intent.putExtra("com.zenvinia.quranpage30.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", autoplay);
                    // Lets the receiver know which cache file the download belongs to
                    intent.putExtra("com.zenvinia.quranpage30.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.zenvinia.quranpage30.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPending != null) {
                        intent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT", autoplayPending);
                    }
                    // The downloader is always told not to overwrite; this method's overwrite
                    // parameter only decides whether the cached file is reused.
                    intent.putExtra("com.zenvinia.quranpage30.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.zenvinia.quranpage30.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);

                    // The URI is tracked after the downloader is started; the matching decrement
                    // happens in the downloader and updater receivers.
                    trackQueued(uri);
                    return true;
                }
            }
        }
        return false;
    }

    final void broadcastDeleted(String uri, String path) {
        String action = "com.zenvinia.quranpage30.AudioCache.broadcast.DELETED";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", uri);
        intent.putExtra("com.zenvinia.quranpage30.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        String broadcastAction = "com.zenvinia.quranpage30.AudioCache.broadcast.CANCELLED";
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * These setters are no-ops when no map is current, for example after onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }
    public final void setState(String key, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled; any CANCELLED broadcast for it is handled
     * by FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemState state = cache.getState(uri);
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.zenvinia.quranpage30.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", uri);
                intent.putExtra("com.zenvinia.quranpage30.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenvinia.quranpage30.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    final void broadcastLoaded(String filename) {
        String broadcastAction = "com.zenvinia.quranpage30.AudioCache.broadcast.LOADED";
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Requests a merge load of another cache file, which the LOADED handler folds into the current
     * map before deleting that file. Skipped when the name was marked not found or is already
     * current. Unlike startLoading, it does not use loaderFileName.
     */
    public final void loadIfMissing(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Context context = AudioCacheService.this;
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.zenvinia.quranpage30.extra.FILENAME", filename);
                intent.putExtra("com.zenvinia.quranpage30.extra.MERGE_AND_DELETE", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Handles three cases. The same name returns at once. With no current name, the in-memory
     * entries move to the new name through a merge. Otherwise the old map is stored and saved
     * under its name, and switchFile runs without merge. Example: with current "a.dat", switching
     * to "b.dat" saves "a.dat", then adopts the registered "b.dat" map or starts from an empty one
     * and loads it.
     */
    public final void switchCurrentFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cache != null) {
                if (newFilename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(newFilename, true);
                    return;
                }
                // Keep the old cache in memory and save it
                putCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null, where it creates or adopts a map without saving
            // anything.
            switchFile(newFilename, false);
        }
    }

    /**
     * Returns true whenever the network is connected and the current map has a file for the key,
     * even though the delete runs asynchronously and may still fail; returns false otherwise.
     */
    public final boolean deleteCached(String key) {
        boolean result = false;
        if (null != cache) {
            if (key != null && key.length() > 0) {
                if (NetworkUtils.isConnected()) {
                    if (cache.hasFile(key)) {
                        String path = cache.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            // A file that is already gone is reset at once, without a DELETED
                            // broadcast.
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        // Runs when FileDeleteTask reports. On success the entry
                                        // loses its flag and goes back to READY before DELETED is
                                        // sent; on failure an ERROR with the path is sent.
                                        if (result) {
                                            cache.setFlag(key, false);
                                            cache.setState(key, CacheItem.CacheItemState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastError(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.CacheItemState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (null != cache) {
            return cache.getItem(key);
        }
        // Returns CacheItem.empty() rather than null when no map is current.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String key) {
        return null != cache ? cache.hasEntry(key) : false;
    }

    @Override
    public final boolean hasFile(String key) {
        return null != cache ? cache.hasFile(key) : false;
    }

    @Override
    public final String getFilePath(String key) {
        // Returns an empty string, not null, when no map is current.
        return null != cache ? cache.getFilePath(key) : "";
    }

    /**
     * Creates the set on first use; adding a URI that is already present has no effect.
     */
    private void trackQueued(String uri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<>();
        }
        queuedUris.add(uri);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE, whereas the downloader error branch
     * puts the message itself in FILE.
     */
    final void broadcastError(String filename, String errMsg) {
        String action = "com.zenvinia.quranpage30.AudioCache.broadcast.ERROR";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.zenvinia.quranpage30.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters: every listener and receiver needs the broadcaster, and NetworkUtils.context
     * and AudioCacheMap.directory are static values set here before any download is attempted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(AudioCacheService.this);
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.directory = getExternalFilesDir("audio");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance with no lights, vibration or badge, and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map from the field initializer is kept; a null map or the shared AudioCacheMap.EMPTY
        // instance is replaced by a fresh map.
        if (null == cache || AudioCacheMap.EMPTY == cache) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its field, and only on the local broadcast
        // manager, so it receives just in-process broadcasts.
        if (null == downloaderReceiver) {
            final String action = "com.zenvinia.quranpage30.FileDownloader.broadcast.DOWNLOADED";
            IntentFilter downloaderFilter = new IntentFilter(action);
            downloaderFilter.addAction("com.zenvinia.quranpage30.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenvinia.quranpage30.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zenvinia.quranpage30.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenvinia.quranpage30.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (null == saverReceiver) {
            final String action = "com.zenvinia.quranpage30.AudioCacheSaver.broadcast.SAVED";
            IntentFilter saverFilter = new IntentFilter(action);
            saverFilter.addAction("com.zenvinia.quranpage30.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenvinia.quranpage30.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Marker fields start as empty strings once their receivers are registered.
                saverFileName = "";
            }
        }
        if (null == loaderReceiver) {
            final String action = "com.zenvinia.quranpage30.AudioCacheLoader.broadcast.LOADED";
            IntentFilter loaderFilter = new IntentFilter(action);
            loaderFilter.addAction("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenvinia.quranpage30.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loaderFileName = "";
            }
        }
        if (null == updaterReceiver) {
            final String action = "com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.SAVED";
            IntentFilter updaterFilter = new IntentFilter(action);
            updaterFilter.addAction("com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenvinia.quranpage30.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving later are dropped; the last
        // saveIfChanged then uses the map still in `cache`.
        if (null != downloaderReceiver) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (null != loaderReceiver) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (null != updaterReceiver) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may remain in the static registry, so its listeners are cleared to stop it
        // calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START only starts the service. SAVE_CACHE and
        // LOAD_CACHE fall back to currentFileName when no FILENAME is given. SET_ITEM is ignored,
        // and DOWNLOAD and DELETE forward to download and deleteCached.
        String action = intent.getAction();
        if (!action.equals("com.zenvinia.quranpage30.AudioCache.action.START")) {
            if (action.equals("com.zenvinia.quranpage30.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                boolean ifChanged = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.ONLY_IF_CHANGED", false);
                // Without ONLY_IF_CHANGED the save always runs; with it, only when hasChanged is
                // true.
                if (!ifChanged || hasChanged()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.zenvinia.quranpage30.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.zenvinia.quranpage30.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                startLoading(filename);
            } else if (!action.equals("com.zenvinia.quranpage30.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
                    PendingIntent autoplayPending = intent.getParcelableExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT");
                    download(uri, overwrite, autoplay, autoplayPending);
                } else if (action.equals("com.zenvinia.quranpage30.AudioCache.action.DELETE")) {
                    String uri = intent.getStringExtra("com.zenvinia.quranpage30.extra.FROM_URI");
                    deleteCached(uri);
                }
            }
        }
        // If killed, the service is not recreated by the system unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

}
