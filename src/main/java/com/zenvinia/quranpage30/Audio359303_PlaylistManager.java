/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the current playlist in a static field, and reports each outcome as a local broadcast. A
 * load reads a file through a PlaylistLoader and keeps the result only if it is young enough. An
 * expand builds a larger playlist from the current one plus four string-array resources and can
 * then save it. A save writes the current playlist through a loader. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers can query
 * progress from any component. A cancel intent is intercepted on the main thread in
 * onStartCommand, where it flags cancellation and cancels any loader or expander the worker is
 * using.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled in arrival order on one worker thread, so a save queued after a load sees
 * the playlist that load stored.
 */
public class Audio359303_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and the preferences file name is
     * derived from it.
     */
    private static final String ACTION_PREFIX = "com.zenvinia.quranpage30.Audio359303.PlaylistManager.";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it applies only when a load intent has no
     * max-age extra, because createLoadIntent always sends 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a separate prefix, for example
     * com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME, not ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zenvinia.quranpage30" + ".PlaylistManager.extra.STATUS";

    /**
     * Drops the trailing dot, giving com.zenvinia.quranpage30.Audio359303.PlaylistManager as the
     * preferences file that setStatus writes and readStatus reads.
     */
    private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

    // Reference to the current playlist
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Holds the loader of the running load or save so a cancel or onDestroy can reach it;
     * savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio359303_PlaylistManager() {
        super("Audio359303_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
     * loads the status is left as the caller set it; failed ones are ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the 86,400,000 ms default, a file stamped 1,000 ms earlier has
                    // age 1,000 and is FRESH; one stamped 90,000,000 ms earlier is STALE.
                    long ageMillis = currentTime - loader.timestamp;
                    // A max age of 0 or less skips the check; a negative age, meaning a timestamp
                    // after currentTime, counts as stale.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(final Context context,
                                          final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio359303_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns UNKNOWN until a status has been stored; otherwise parses the enum name setStatus
     * wrote. Because it reads the preferences file, it works from any component, not only a
     * running service.
     */
    static PlaylistStatus readStatus(final Context contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The field is static, so the playlist outlives each service instance; expand and save
     * requests start from it.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING; an
     * IOException from save leaves errorSaving true and has the same result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean errorSaving = true;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so a cancel can reach it; onDestroy skips it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    errorSaving = false;

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field, then commits synchronously, so a readStatus call right after
     * sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so callers must call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final Context contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, for example LOADING from the moment a load intent starts
     * until FRESH, STALE or an error status replaces it.
     */
    static boolean isLoadingOrExpanding(final Context contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final Context contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this process; receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here, so its file can still be written; pending or
        // running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel flag, a cancelled loader or a cancelled expander, including one
                    // left by an earlier expand, all turn the result into CANCELLED_LOADING even
                    // if a playlist was read.
                    if (cancelled ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a fresh load replaces the static playlist; stale or failed
                                // loads keep the previous one.
                                currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here, usually STALE, NOT_FOUND or ERROR_LOADING, tells
                            // receivers why no playlist came back.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so the base stays fixed even if currentPlaylist is
                // replaced during the build.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;

                    Playlist expandedPlaylist = null;
                    Resources resources = null;
                    // Ids default to 0 when an extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // send all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test and is then rejected by savePlaylist as ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before the build; a cancel that arrives during the build is
                    // caught by the expander check after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        basePlaylist.id, basePlaylist.name);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the base playlist's id, name,
                                    // author, category, description and image URL; only the tracks
                                    // come from the resources.
                                    expander.author = basePlaylist.author;
                                    expander.category = basePlaylist.category;
                                    expander.description = basePlaylist.description;
                                    expander.imageUrl = basePlaylist.imageUrl;

                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the base playlist, not the expanded one,
                            // before currentPlaylist is replaced below.
                            AudioService.onPlaylistExpanded(basePlaylist);

                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(i);
                            }

                            // The save sets SAVING and then SAVED or ERROR_SAVING, so the
                            // persisted status ends as the save result, not EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here makes it visible before the
                // playlist and filename checks run.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so it can interrupt
        // a load or expand already running on the worker.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy cancelling any pending work.
            stopSelf();
        }

        // The cancel intent is still queued and later reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
