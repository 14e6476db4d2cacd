/*
 * Keeps one CacheItem per track key in a ConcurrentHashMap and answers the AudioCacheApi queries.
 * The services change state, flag, path and progress through setters that create the entry on
 * first use; only setState tells the status listener. Relative file names resolve against the
 * static directory, which must be set before getFilePath, getDirectory or createTempPath run. load
 * and save convert the whole map to and from a JSON object in internal storage through AtomicFile,
 * and mergeFrom folds a newer map in.
 */
package com.zenvinia.quranpage30;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: one CacheItem per track URI. Touched from the main thread and from the
 * services that save it, hence the concurrent map. Kept in internal storage as a JSON object
 * keyed by URI.
 */
public class AudioCacheMap implements AudioCacheApi {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** Where downloads go; AudioCacheService sets it in onCreate. */
    static File directory;

    DeleteListener deleteListener;
    /**
     * The constructor leaves this null, and setState skips the call while it is null.
     */
    StatusListener statusListener;
    /**
     * ConcurrentHashMap accepts no null keys, so a null key passed to any lookup throws
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and stores nothing, so callers can read state and
        // flags without a null check.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheItemState state) {
        // entry creates the item when it is missing, so setting the state of an unknown key adds
        // it to the map.
        entry(key).state = state;
        // The listener is called after the state is stored, on the caller's thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    void setFlag(String key, boolean downloaded) {
        // Like the other setters, this creates the entry when the key is new and does not notify
        // the listener.
        entry(key).downloaded = downloaded;
    }

    void setFilePath(String key, String path) {
        entry(key).fileName = path;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // True only when the entry exists, is flagged downloaded and has a non-empty file name;
        // the file on disk is not checked.
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /** Takes a key, or a CacheItem's file name as the screens pass it; "" when there is none. */
    @Override
    public String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        // A known key gives its item's fileName; any other string is treated as a file name
        // itself.
        String name = item != null ? item.fileName : keyOrName;
        // For example, an unknown empty string, or an item whose fileName is empty, gives "".
        if (name == null || name.length() == 0) {
            return "";
        }
        // Absolute names come back unchanged; a relative "a.mp3" becomes directory/a.mp3 as an
        // absolute path.
        return new File(name).isAbsolute() ? name : new File(directory, name).getAbsolutePath();
    }

    String getDirectory() {
        // directory must already be set, or this throws NullPointerException.
        return directory.getAbsolutePath();
    }

    /** A path for a new download, named after the URI, that no file and no entry holds yet. */
    String createTempPath(String uri) {
        // guessFileName builds the base name from the URI.
        String name = URLUtil.guessFileName(uri, null, null);
        File file = new File(directory, name);
        // Numbered prefixes are tried until the path is free on disk and held by no entry: with
        // song.mp3 and 1-song.mp3 taken, the result is 2-song.mp3. Nothing is reserved, so two
        // calls made before setFilePath can return the same path.
        for (int i = 1; file.exists() || isUsed(file.getAbsolutePath()); i++) {
            file = new File(directory, i + "-" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            // The match is exact string equality with each stored fileName.
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Takes in the entries of a newer map, except that a downloaded entry is kept over one without its file. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // An entry here that is downloaded stays when the other map's entry for that key is
            // not; every other key from the other map is added or replaced. Keys found only here
            // are left alone, and the other map's CacheItem objects are put in as they are, so
            // both maps then share them.
            if (mine == null || !mine.downloaded || e.getValue().downloaded) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // The new item starts with whatever defaults CacheItem's constructor sets.
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Reads a cache file from internal storage; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // openRead throws FileNotFoundException when neither the file nor its backup exists, which
        // the loader answers as FILE_NOT_FOUND.
        InputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is copied into memory in 8 KB chunks before any JSON is parsed.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8, the same charset save writes.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each entry needs all four fields; a missing or wrong-typed field throws
                // JSONException, which becomes an IOException below.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                item.fileName = entry.getString("fileName");
                item.downloaded = entry.getBoolean("downloaded");
                // The state is stored by its enum name; a name the enum lacks makes valueOf throw
                // IllegalArgumentException, which this catch does not handle.
                item.state = CacheItem.CacheItemState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
            }
            return map;
        } catch (JSONException e) {
            // JSON errors are wrapped so callers deal with one exception type.
            throw new IOException(e);
        } finally {
            // The stream is closed on success and on every failure.
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Each item becomes an object with the same four keys that load reads back.
                json.put(e.getKey(), new JSONObject().put("fileName", item.fileName).put("downloaded", item.downloaded)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            // The JSON is built in full before the file is opened, so a failure here leaves the
            // file untouched.
            throw new IOException(e);
        }
        // Written whole or not at all
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite writes to a fresh file while the old one is kept as a backup.
        FileOutputStream out = file.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            // finishWrite makes the new data current only after every byte has been written.
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite restores the previous file, and the error still reaches the caller.
            file.failWrite(out);
            throw e;
        }
    }
}
