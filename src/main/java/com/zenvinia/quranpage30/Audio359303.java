/*
 * Shows a list of audio tracks with a playback control panel, and drives two bound services: one
 * that plays the list and one that keeps track of downloaded (cached) files. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded or expanded by a
 * separate playlist manager service, which hands it back through a static current playlist plus a
 * local broadcast handled by PlaylistManagerReceiver. Playback changes come back as local
 * broadcasts to AudioServiceReceiver, which updates the seek bar, time labels, title and
 * play/pause buttons. onStart binds both services and registers the receivers, and onStop undoes
 * these steps; once the cache service connects, CacheSyncTask reconciles each track's cache entry
 * on a worker thread. Shuffle and repeat modes persist in a named preferences file, while the list
 * scroll position and the current track go to the activity's own preferences.
 */
package com.zenvinia.quranpage30;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control panel buttons (onClick) and for the adapter's
 * row taps and row context menus; refreshAdapter passes it to the AudioListAdapter constructor for
 * those roles.
 */
public class Audio359303 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker sharedState = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Name of the preferences file that holds PLAYLIST_MODE and REPEAT_MODE through
     * getPreferences2. It is separate from getPreferences(MODE_PRIVATE), which stores listIndex,
     * playerState and currentTrack.
     */
    private static final String PREFS_FILENAME = "com.zenvinia.quranpage30.AudioActivity";

    private static boolean enableLogging = true;

    /**
     * Request code for the system write-settings screen opened by handleWriteSettingsPermission;
     * onActivityResult matches on it. Its value differs from the context menu group ids 1 to 3,
     * which serve as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /*
     * The task used to sync the playlist with the AudioCache service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Must be set before execute(), as cacheConnection does, because doInBackground
         * dereferences it with no null check.
         */
        Audio359303 outer;

        /**
         * Runs on a worker thread and returns true when at least one cache entry was changed, so
         * that onPostExecute knows to redraw the list. It takes one of two routes: without a bound
         * playback service only the pinned flag and the DOWNLOADED state are checked, and with one
         * the current track's live state is also written into the cache.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean result = false;
            // The playlist may not be built yet and the cache service reference is set only in its
            // connection callback, so with either one missing the task does nothing and reports
            // false.
            if (outer.playlist != null && outer.audioCacheService != null)
            {
                // The result of ConnectionUtils.isStorageAvailable decides whether a downloaded
                // file can still count as present. Both tests that use it also require the file
                // itself to exist.
                final boolean isWiFi = ConnectionUtils.isStorageAvailable();
                // Used only in the bound-service route, where a QUEUED entry is handed back to the
                // download queue only while the network is available.
                final boolean isOnline = ConnectionUtils.isNetworkAvailable();

                if (outer.audioService == null)
                {
                    // We don't have an AudioService, so we cannot get the current state.
                    // Just check the status of the existing item.
                    int total = outer.playlist.size();
                    // The size is read once before the loop, so the loop runs over the entries
                    // present when it started.
                    for (int i = 0; i < total; i++)
                    {
                        // onStop calls cancel(true), and this check lets the loop stop at the next
                        // track instead of finishing the whole list.
                        if (isCancelled())
                            break;

                        AudioItem curItem = outer.playlist.getItem(i);
                        // getItem can return null for an index; such rows are skipped and leave
                        // the result unchanged.
                        if (curItem != null)
                        {
                            String uri = curItem.uri;
                            // Does the cache have this item?
                            if (outer.audioCacheService.hasEntry(uri))
                            {
                                // Reached only when hasEntry reported the URI, so item is expected
                                // to be non-null here.
                                CacheItem item = outer.audioCacheService.getItem(uri);
                                // A pinned entry keeps its flag only with storage mounted and the
                                // cached file present; otherwise the flag is cleared.
                                if (item.downloaded)
                                {
                                    // Pinned, but see if we still have it.
                                    if (isWiFi && outer.isCachedFileAvailable(item.fileName))
                                        continue;
                                    // Storage is unavailable or the file is gone, so the pinned
                                    // flag is cleared and the row no longer shows as downloaded.
                                    outer.audioCacheService.setFlag(uri, false);
                                } else
                                {
                                    // Unpinned entries are changed only when DOWNLOADED. With storage
                                    // mounted and the file present they become pinned; otherwise they
                                    // return to NONE.
                                    if (item.state != CacheItem.CacheItemState.DOWNLOADED)
                                        continue;
                                    // Example: an unpinned entry in DOWNLOADED state whose file
                                    // exists becomes pinned; if the file was deleted, the entry
                                    // falls back to NONE so it can be downloaded again.
                                    if (isWiFi && outer.isCachedFileAvailable(item.fileName))
                                        outer.audioCacheService.setFlag(uri, true);
                                    else
                                        outer.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                }
                                // Reached only by entries that were changed above; entries that
                                // hit continue leave the result unchanged.
                                result = true;
                            }
                        }
                    }
                } else
                {
                    // AudioService is instantiated. Use it to get the current state.
                    boolean currentTrackPlaylist = outer.playlist.sameAs(outer.audioService.getPlaylist());
                    // When the service is playing some other playlist, the empty item stands in
                    // for the current track, and the later test at the current-track step also
                    // requires currentTrackPlaylist, so no row of this list is treated as current.
                    AudioItem curAudioItem = currentTrackPlaylist ? outer.audioService.getCurrentItem() : AudioItem.empty();
                    int total = outer.playlist.size();
                    for (int i = 0; i < total; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem curItem = outer.playlist.getItem(i);
                        if (curItem != null)
                        {
                            String uri = curItem.uri;
                            // Computed once per row and used twice: to stop stale
                            // PLAYING/STREAMING markers and to refresh the current track's state.
                            boolean isCurrentTrack = curItem.matches(curAudioItem);

                            // Does the cache have this item?
                            if (outer.audioCacheService.hasEntry(uri))
                            {
                                CacheItem item = outer.audioCacheService.getItem(uri);
                                // Same pinned-entry rule as the unbound route, but here result
                                // changes only when the flag is actually cleared.
                                if (item.downloaded)
                                {
                                    // Pinned, but see if we still have it.
                                    boolean needsUpdate = false;
                                    // The empty branch means a pinned entry with its file still
                                    // present needs no change.
                                    if (isWiFi && outer.isCachedFileAvailable(item.fileName))
                                    {
                                        // We still have it.
                                    } else
                                        needsUpdate = true;

                                    if (needsUpdate)
                                    {
                                        outer.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else
                                if (item.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    // Both outcomes below change the entry, so updated is true
                                    // whenever this branch runs.
                                    boolean updated = false;
                                    if (isWiFi && outer.isCachedFileAvailable(item.fileName))
                                    {
                                        // We do still have it! Mark as pinned.
                                        outer.audioCacheService.setFlag(uri, true);
                                        updated = true;
                                    } else
                                    {
                                        outer.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                        updated = true;
                                    }

                                    if (updated)
                                        result = true;
                                }

                                CacheItem.CacheItemState state = item.state;
                                // A queued download is restarted only while online, and only for
                                // cacheable items that are not live streams. This branch does not
                                // set result because the entry's state is left for the cache
                                // service to change.
                                if (isOnline && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (curItem.isCacheable() && !curItem.type.isLiveStream())
                                        outer.audioCacheService.enqueueDownload(curItem.uri);
                                } else
                                // An item marked as playing that isn't the current track has stopped.
                                if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) &&
                                        (!currentTrackPlaylist || !isCurrentTrack))
                                {
                                    // Example: track 2 was left PLAYING in the cache while the
                                    // service moved to track 3, so track 2 is marked STOPPED here.
                                    outer.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }

                            // Only the current track of the service's own playlist gets its state
                            // refreshed from the live service.
                            if (currentTrackPlaylist && isCurrentTrack)
                            {
                                // This is the current track. Make sure its state is correct.
                                CacheItem.CacheItemState state = null;
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // and paused maps to PAUSED; any other service state leaves state
                                // null and the cache entry is left as it is.
                                if (outer.audioService.isPlaying())
                                {
                                    if (outer.audioService.isStreaming())
                                        state = CacheItem.CacheItemState.STREAMING;
                                    else
                                        state = CacheItem.CacheItemState.PLAYING;
                                } else
                                if (outer.audioService.isPaused())
                                    state = CacheItem.CacheItemState.PAUSED;

                                // Any state to change?
                                if (state != null)
                                {
                                    outer.audioCacheService.setState(uri, state);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after doInBackground. A cancelled task or a false result skips the
         * redraw, and so does a missing list view.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                if (result && outer.recyclerView != null)
                {
                    // UI thread. Update the list.
                    RecyclerView.Adapter adapter = outer.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the event name by lower-casing two literals and joining them with an underscore:
     * "Audio" and "event" give "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String result = "Audio".toLowerCase() + "_" + "event".toLowerCase();
        return result;
    }

    // Attributes
    protected RecyclerView recyclerView;
    /**
     * Used by refreshAdapter to scroll to the saved row and by savePlaybackState to read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and applied in
     * onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings hold the text of the track-info dialog; they are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. The Track Info menu action sets it before showing the
     * progress dialog, the result handlers clear it, and it is saved as a Parcelable so the fetch
     * can start again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last stream whose shoutcast read came back empty. isNewTrackInfo compares against
     * it, so that stream is not read again and the dialog opens at once with no stream details.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; OK and cancel clear it. onCreate
     * also uses it to load the playlist with a maximum age of zero instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Replaced by playlists loaded or expanded by the manager, and by the service's own instance
     * when onServiceConnected finds the two playlists are the same.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, saved and restored with the instance state; several
     * handlers compare it with the no_track string before clearing the title.
     */
    private String statusText;
    private boolean retainedInstance;
    /**
     * True when a refresh indicator was requested while the refresh menu item did not exist yet;
     * onCreateOptionsMenu then expands the item.
     */
    private boolean progressShowing;
    /**
     * Whether the playlist is built by the manager's expansion (Playlist.isExpandable on the type
     * and file arrays) instead of directly from resources; onRestart and onStop act only when it
     * is set.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver.getAppNameResId, and the
     * share actions pass it to AppNameResolver.getAppName.
     */
    int accentColor = -1;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected clears only
     * serviceBound, so code here checks this reference rather than the flag.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Context menu download and delete actions use it
     * directly when present and fall back to starting the cache service with an intent when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi playbackCallback;
    /**
     * Menu group id (1 to 3) of a ringtone request waiting on a permission prompt or the settings
     * screen; -1 means none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position that goes with pendingRequestCode; -1 means none.
     */
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so it is non-null only
     * while the layout is in use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors start with the same ARGB value and are replaced by applyThemeColors; active
     * tints the buttons and labels, and inactive tints shuffle and repeat while they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor; // toolbar background color
    /**
     * Each of the three receivers is non-null only between its registration in onStart and its
     * unregistration in onStop, which is how the code avoids registering twice.
     */
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The cache sync task started by cacheConnection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags decide which items the row context menu offers and whether the toolbar share
     * item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each run of the titleBlinker runnable to alternate the time label between visible
     * and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent; -1 means no auto-play. It is played once the
     * service connects or the adapter is refreshed.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The binder carries a reference to the service object, so the activity calls the
            // service directly instead of through intents.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update the seek bar and total time.
            updateSeekBar();
            // A paused service starts the blinker, so the time label flashes while paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Reconciles the two playlists: an empty service receives this playlist without
            // auto-start; a service holding the same playlist has its instance adopted, so both
            // sides share one object and one current index; a service playing another playlist is
            // left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);     // don't auto start
                }
                else
                {
                    // We have an existing playlist, so use it from now.
                    if (playlist.sameAs(servicePlaylist))
                    {
                        // From here on the activity and the service use one object, so index and
                        // mode changes made on either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);     // don't auto start

                        // Update the adapter.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play track?
                if (autoPlayTrack >= 0)
                {
                    // Play the specified track.
                    playTrack(autoPlayTrack);
                    // Cleared after one use so a later reconnection does not start the same track
                    // again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending)
                {
                    // Play the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even with no playlist, so the shuffle and repeat icons show the persisted modes
            // as soon as the service is connected.
            setCurrentPlaylistState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Load the audio cache.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            // Both calls take fixed file names and run before the sync task, so the task works on
            // the loaded cache entries.
            audioCacheService.loadIfMissing("Audio359303_cache.dat");

            // Sync the playlist with the cache now that the service is connected.
            cacheTask = new CacheSyncTask();
            // The task reads all of its data through this reference.
            cacheTask.outer = Audio359303.this;
            // A new task is started on every cache connection; onStop cancels the current one.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The cache reference itself is kept, as with the playback service.
            playbackCallback = null;
        }
    };

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's static
     * current playlist, NOT_LOADED starts an expansion, and an ERROR with the ERROR_EXPANDING
     * status only hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A playlist read from the saved file.
            if ("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Should the service be given the loaded playlist afterwards?
                boolean updateService = true;
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the old one: false when there is no service or when it plays some other
                // non-null playlist, true when its playlist is null or the same.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))
                    updateService = false;

                // Get the playback state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from preferences before the swap, so the new playlist inherits
                // the persisted shuffle and repeat settings rather than those stored with it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the global instance.
                Playlist newPlaylist = Audio359303_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the activity unchanged.
                if (newPlaylist != null)
                {
                    // Save the loaded playlist in the activity object.
                    playlist = newPlaylist;

                    // Set playlist playback state.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlist with audio service.
                    syncPlaylistWithService(playlist);

                    // Update the adapter.
                    refreshAdapter();

                    // Restore the state.
                    setCurrentPlaylistState();

                    // Save the new playlist to the cache.
                    savePlaylist();

                    // updateService is true only with a non-null service, so this dereference is
                    // covered by the check above.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the UI to reflect the state.
                    updateSeekBar();

                    // The time label starts blinking if the service is paused on this playlist, as
                    // it does when the service connects.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else
            if ("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist hasn't been loaded, so expand it.
                expandPlaylist();
            } else
            if ("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Should the service be given the expanded playlist afterwards?
                boolean updateService = true;
                // Same test as in the LOADED branch, made before the field is replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))
                    updateService = false;

                // Get the playback state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist from the global instance.
                Playlist newPlaylist = Audio359303_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded branch, no savePlaylist call follows, because expandPlaylist
                // asks the manager to save after expanding.
                if (newPlaylist != null)
                {
                    // Save the expanded playlist in the activity object.
                    playlist = newPlaylist;

                    // Set playlist playback state.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlist with audio service.
                    syncPlaylistWithService(playlist);

                    // Update the adapter.
                    refreshAdapter();

                    // Restore the state.
                    setCurrentPlaylistState();

                    // The refresh indicator below is hidden whether or not the manager supplied a
                    // playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the progress indicator
                hideRefreshIndicator();
            } else
            if ("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Save complete.
            } else
            if ("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Error. Possible statuses are ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING.
                String statusStr = intent.getStringExtra("com.zenvinia.quranpage30.PlaylistManager.extra.STATUS");
                // An ERROR broadcast without a status extra is ignored.
                if (statusStr != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send one of the constant names.
                    PlaylistStatus result = PlaylistStatus.valueOf(statusStr);
                    switch (result)
                    {
                        case ERROR_EXPANDING:
                            // Hide the progress indicator.
                            hideRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches are empty,
     * so receiving either has no effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No action is taken on these broadcasts.
            if ("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenvinia.quranpage30.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the control panel and list; every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Do we care?
            if (!isPlayingCurrentPlaylist())
                return;

            // The STATE extra must hold the name of an AudioService.PlaybackState constant for the
            // valueOf below.
            if ("com.zenvinia.quranpage30.broadcast.STATE_CHANGED".equals(action))
            {
                // Playback state.
                String stateEx = intent.getStringExtra("com.zenvinia.quranpage30.extra.STATE");
                intent.getIntExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateEx))
                {
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        // Update the Play/Pause buttons.
                        updatePlayPauseButtons(false);

                        // Stopped, Preparing and Playing stop the blinker and leave the time
                        // label visible. Only Paused starts it.
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked when playback stops, unless it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While preparing, the title shows the service's now-playing text and the
                    // pause button is shown before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updateSeekBar sets the maximum, position and total time, and posts
                    // seekBarUpdater for the one-second updates.
                    case Playing:
                        // Update the seek bar and total time.
                        updateSeekBar();

                        // Update the Play/Pause buttons.
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only pause starts the blinker; the other states stop it and leave the time
                    // label visible.
                    case Paused:
                        // Update the Play/Pause buttons.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                }
                // After any state change the whole list is redrawn so each row's play indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar to show the current position.
                if (seekBar != null)
                {
                    final String posKey = "com.zenvinia.quranpage30.extra.SEEK_POSITION";
                    // Position in the units the service reports, the same units used for the seek
                    // bar maximum set from getDuration.
                    int position = intent.getIntExtra(posKey, 0);
                    seekBar.setProgress(position);

                    String posStr = TimeFormatter.format(position);
                    setCurrentTime(posStr);
                }
            } else
            if ("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zenvinia.quranpage30.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                {
                    // While stopped, a new non-empty text blanks the title unless the title
                    // currently shows the no-track string.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Clear the status text.
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else
            if ("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED".equals(action))
            {
            } else
            if ("com.zenvinia.quranpage30.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String error = intent.getStringExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    // Update the status text.
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means no toolbar color is available, and the panel keeps its background; titleTextColor
     * may also be -1, which makes applyThemeColors resolve it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        if (toolbarColor != -1)
        {
            // Apply the toolbar color to the control panel.
            this.toolbarColor = toolbarColor;
            // The panel is found by the id of the layout inflated from the ViewStub in onCreate.
            LinearLayout panelLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (panelLayout != null)
                panelLayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio359303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of the classes that count as parents of this screen come from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is answered by the shared static checker.
        return sharedState.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Save a reference to the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title.
        setToolbarTitle(R.string.Audio359303_activity_title);

        // Instantiate the ViewStub with the music control panel.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for the music control layout; with NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout, which onToolbarSwatchReady then finds.
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields because updatePlayPauseButtons switches their
        // visibility on each state change.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        // Set up the listeners for shuffle and repeat.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Set up the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to the adapter's content do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept across calls so the lookup happens only while the value is still -1.
        if (accentColor == -1)
            accentColor = AppNameResolver.getAppNameResId(this);

        boolean restoringTrackInfo;
        // A saved state means recreation; the dialog text, status text and menu flags are restored
        // so the screen looks as it did.
        if (savedInstanceState != null)
        {
            // Flag to show the track info dialog.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // Restored so a stream whose shoutcast read failed before is not read again after
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the track info that is in the process of being retrieved.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            // Restore the track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the scroll position. The actual call to position the scroll view is in onPrepareDialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so onCreateOptionsMenu can show the refresh indicator again if an expansion
            // was still running.
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }

        // If we were called to auto-play a track, set that information here.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent or the screen is recreated. A non-negative value is
            // played once the service connects or the adapter is refreshed.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each creation; it gates starting the first track in onServiceConnected and
        // refreshAdapter.
        autoPlayPending = false;

        // Are we currently loading/expanding?
        boolean loading = Audio359303_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is idle, the playlist is built now: expandable lists go through the
        // manager's load, others straight from resources.
        if (!loading)
        {
            // Do we have to auto-expand the playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio359303_track_types, R.array.Audio359303_track_files);
            // Expandable playlists are loaded by the manager, which replies with PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                needRefresh = true;
                // Read the playlist, taking it from the cache if it's still relatively fresh.
                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which fits in an int before
                    // widening to long. While the track-info dialog is involved the age stays 0.
                    maxAgeMillisecs = (1000 * 60 * 60 * 24);    // one day maximum tolerable age
                }
                loadPlaylist(maxAgeMillisecs);
            } else
            {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays and persisted modes, so the list can be shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio359303/playlist_827162_698072_359303";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio359303_track_files,
                        R.array.Audio359303_track_titles, R.array.Audio359303_track_descriptions,
                        R.array.Audio359303_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the activity class name, and the play intents built from the context
                // menu pass it to the service.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else
        {
            // While the manager is still busy, a fresh start works out the flags; after recreation
            // the values restored above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio359303_track_types, R.array.Audio359303_track_files);
                needRefresh = playlistExpandable;
            }

            // Are we currently expanding?
            boolean expanding = Audio359303_PlaylistManager.isExpanding(this);
            // Only an expansion shows the indicator; a plain load runs without it.
            if (expanding)
            {
                // Show a progress indicator.
                showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives one of the Surface rotation constants; -1 remains when no display is
        // returned.
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Works out activeColor and inactiveColor and tints the control panel with them. With -1 the
     * title color comes from the toolbar theme; if that theme attribute is not set, activeColor
     * keeps its earlier value. inactiveColor is the theme's secondary text color with activeColor
     * as fallback.
     */
    private void applyThemeColors(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
            int themeId = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                titleTextColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, themeId));
                activeColor = titleTextColor;
            }
        } else
        {
            activeColor = titleTextColor;
        }
        // inactiveColor starts equal to activeColor, so without a toolbar theme the shuffle and
        // repeat icons look the same on and off.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, themeId), activeColor);
        }

        // Play, pause, prev, next and both time labels use the active color; shuffle and repeat
        // start with the inactive color and are re-tinted by their update methods.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Asks the manager to read the playlist file with an age limit; the result arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Start the playlist manager service to read the playlist.
        Intent intent = new Intent("com.zenvinia.quranpage30.Audio359303.PlaylistManager.action.LOAD", null, this,
                Audio359303_PlaylistManager.class);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359303_playlist.json");
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If we're getting track info, save it so we can start a new task.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // These values mirror the keys read in onCreate; a key change must be made in both places.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the current scroll position.
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live dialog view only while the dialog is shown;
            // otherwise the last stored value is not written.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Written under the key StartProgressWhenActionReady, which onCreate reads back into
        // progressShowing.
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers; onStop undoes
     * each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Prevents a second bind while the first is still connecting or already connected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bind to the audio service.
            Intent intent = new Intent("com.zenvinia.quranpage30.audio.action.START", null, this, AudioService.class);
            // The player type extra is 0, the same value the other play intents built here use.
            intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it, so the cache calls and "Cancel download" reach it.
        bindService(new Intent("com.zenvinia.quranpage30.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Create the receiver and register the intent it is expecting.
        if (audioStateReceiver == null)
        {
            // The filter lists the five service actions that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.broadcast.STATE_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null)
                localBroadcastManager.registerReceiver(audioStateReceiver, filter);
        }

        // Create the receiver and register the intent it is expecting.
        if (ringtoneReceiver == null)
        {
            // Only the two actions that SetRingtoneReceiver checks.
            IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenvinia.quranpage30.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Create the receiver and register the intent it is expecting.
        if (playlistReceiver == null)
        {
            // The five playlist manager actions that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter(
                    "com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenvinia.quranpage30.Audio359303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update the seek bar and current/total time.
        updateSeekBar();
    }

    /**
     * Runs before the screen is left, so the list position and current track are written while the
     * layout manager and playlist are still current.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current playing track.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * After the activity comes back from being stopped, an expandable playlist is brought up to
     * date from the manager's stored status: EXPANDED runs a fresh expansion and SAVED reloads the
     * file with a one-day age limit; any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // See if the ad needs to be refreshed.
            AdManager.refresh();

            PlaylistStatus status = Audio359303_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same one-day limit used in onCreate.
                long maxAgeMillsecs = (1000 * 60 * 60 * 24);  // one day maximum tolerable age
                loadPlaylist(maxAgeMillsecs);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is being recreated for a configuration change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the three receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager reports saving or expanding; an expansion already
        // asks for its result to be saved.
        if (playlistExpandable && !Audio359303_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cleanup.
        if (cacheTask != null)
        {
            // cancel(true) also interrupts the worker, and the task's isCancelled checks end its
            // loop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBinding)
        {
            // Unbinds even while a connection is still pending, since bindService was already
            // called with this connection.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Release the broadcast receiver.
        if (audioStateReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        // Release the broadcast receiver.
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release the broadcast receiver.
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the variables dependent on the visual state.
        trackTitleView = null;
        // Cleared because the views may be recreated; setTrackTitle and updateSeekBar look them up
        // again.
        seekBar = null;

        // Clear refresh property.
        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata task is cancelled so its result cannot try to show a dialog after the
        // activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Discard reference to audio service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Collapses the refresh item's action view and forgets any pending request to show it.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressShowing = false;
    }

    /**
     * Expands the refresh item if it exists; otherwise progressShowing becomes true so
     * onCreateOptionsMenu expands the item once the menu is built. Example: an expansion started
     * in onCreate, before the menu exists, sets the flag to true.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        progressShowing = refreshMenuItem == null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The pause button shows only when the caller reports playback and the service's playlist is
     * this activity's; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the text in statusText, so it survives recreation, even when no title view is found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks up the label only once and caches it; a missing view is ignored.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Starts an expansion by the manager. It seeds the manager's static current playlist with an
     * empty playlist carrying the key, modes and id, then passes the resource array ids and file
     * name; the result arrives as a PLAYLIST_EXPANDED broadcast, and the saved file is updated
     * afterwards because of SAVE_AFTER_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.zenvinia.quranpage30.Audio359303.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio359303_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio359303/playlist_827162_698072_359303";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The static playlist must be set before startService so the manager finds it when it
        // handles the intent.
        Audio359303_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359303_track_files);
        expandIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359303_track_titles);
        expandIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359303_track_descriptions);
        expandIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359303_track_types);
        expandIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359303_playlist.json");
        expandIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show a progress indicator.
        showRefreshIndicator();
    }

    /**
     * Shows the current playlist in the list, scrolls to the saved row and, with a bound service,
     * handles a pending auto-play. Example: launched with AutoPlayTrack = 4 while the service is
     * stopped, track 4 is played and autoPlayTrack is reset to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity for the context and listener
            // parameters; later calls only swap in the new playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this,  this, playlist, R.layout.audio_list_row_audio359303));
        } else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Saved by savePlaybackState; defaults to the first row.
            int index = prefs.getInt("listIndex", 0);

            // Scroll to the saved index.
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Is the track playing from the same playlist?
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or paused on another
                // playlist; playback of this playlist is not interrupted, yet the request is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Play the specified track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            if (autoPlayPending)
            {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    // Play the first track.
                    playTrack(0);
                }
            } else
            {
                // Nothing was pending, so there is nothing to reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Syncs the seek bar, time labels and play/pause buttons with the service when it is playing
     * this playlist; otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Has the media player prepared yet?
                if (audioService.isPrepared())
                {
                    // The maximum is the track duration, so seek bar progress and the service's
                    // positions share units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view was cached,
                    // which onStop and playTrack trigger by clearing the field.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Reposition the seek bar.
                    int position = audioService.getPosition();
                    String posStr = "0:00";
                    // -1 from getPosition means no position is known yet, so the bar and the label
                    // show the start.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        posStr = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(posStr);

                    // Show the total play time of the track.
                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows 0:00 as the total.
                    if (duration != -1)
                    {
                        String durationStr = TimeFormatter.format(duration);
                        setTotalTime(durationStr);
                    } else
                    {
                        setTotalTime("0:00");
                    }

                    // Restart the updates of the seek bar and elapsed time.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // The listener is installed again on each call; it replaces the previous one, so
                // each bar has one listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekBarProgress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made from broadcasts and the
                        // updater, so only a drag seeks. The label follows the drag even when
                        // another playlist plays, but seeking happens only for this one.
                        if (fromUser && audioService != null) {
                            // UI is adjusting, so inform the player.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(seekBarProgress);
                            setCurrentTime(TimeFormatter.format(seekBarProgress));
                        }
                    }
                });
                // Reached only when the service exists and plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Runs about once a second through postDelayed while the service plays; it stops rescheduling
     * when playback ends or the service or seek bar reference is gone.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop clears seekBar, which ends the loop after the screen is left.
            if (audioService == null || seekBar == null)
                return;

            // See if a position is established.
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Repeat if still playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(seekBarUpdater, 1000);
        }
    };

    /**
     * True for a non-null value that differs from the last failing one. Example: with lastBadHtml
     * holding a stream URL, the same URL returns false and a different one returns true.
     */
    private boolean isNewTrackInfo(String html)
    {
        boolean isNewGoodHtml = html != null && !html.equals(lastBadHtml);
        return isNewGoodHtml;
    }

    /**
     * Resolves the cache's stored file name through the cache service to a full path and tests
     * that the file exists; a null or empty name, or no bound cache service, gives false.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Called from the stream metadata callback. It clears the pending fetch at once, then on the
     * main thread removes the progress dialog, fills the dialog fields and shows the track-info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_MP3_GETTING_METADATA);

                    // Set the track information.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        // Set the base data from the shoutcast information.
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream description is appended below the title after a blank
                        // line; for example title "Live" and description "News" give "Live", an
                        // empty line, then "News".
                        final String title = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;

                        // Set the shoutcast info.
                        StringBuilder builder2 = new StringBuilder();
                        // A non-zero online value selects the online status string.
                        int status = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // The stream section is five lines: status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted by a string resource.
                        String shoutcast = builder2.append(getString(status)).append(newline).append(
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline).append(
                                getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline).append(
                                getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline).append(
                                getString(R.string.metadata_bitrate, info.bitrate)).toString();

                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                    }

                    // Set default for non-stream metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Set the description.
                    trackInfoDescription = item.description;

                    // Reset the scroll position.
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_MP3_METADATA);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True only when the service is bound, a playlist exists and Playlist.sameAs matches it
     * against the service's playlist; most control and broadcast handling depends on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
        return result;
    }

    /**
     * Both indicators are driven by the persisted modes rather than the playlist's own fields.
     */
    private void setCurrentPlaylistState()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. When the service holds the same
     * logical playlist but a different instance, its current track is carried over by item and
     * then by URI; when the service plays another playlist, the method returns without touching
     * the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // This compares with the playlist field; the receivers assign that field to
                // newPlaylist just before the call, so the two are the same object there.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // Sync the index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing; otherwise the item is looked up in the new playlist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the new playlist, first by item, then by URI.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied so the new playlist reports the service's playing, paused or stopped
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Inform the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Selects the track in the playlist and asks the service to play it through a play intent
     * carrying the index. If the service is not bound yet, it is bound with the same intent and
     * the seek bar update is left to onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside the shown list gives null and
        // nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes the next updateSeekBar refill the title from
            // the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the seek bar and total time.
            updateSeekBar();
        }
    }

    /**
     * A negative position means no row and is ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ids name the action of a context menu item; 1 to 3 also serve as
     * runtime-permission request codes, so onRequestPermissionsResult can tell which sound type
     * was asked for.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NOW = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_SELECTED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOADED = 19;

    /**
     * Builds the long-press menu for one row. Each item's id is the row position, and
     * onContextItemSelected reads it back. An invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info); // Track Info...
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone choice is offered only on devices with telephony, as judged by
            // isPhoneDevice.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); // Ringtone
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound); // Notification sound
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound); // Alarm sound
            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share); // Share link...
        }
    }

    /**
     * Any group whose case breaks without returning still reaches the final return true inside the
     * position check, so the selection counts as handled; only an unknown group reaches the
     * superclass from the default case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position set in onCreateItemContextMenu, and the group id
        // carries the action. An id of -1 goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            Intent intent = null;
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Without permission to change system settings, the settings screen is
                        // offered first, and the ringtone flow resumes from onActivityResult.
                        if (canWriteSettings())
                            handlePermissionAndSetRingtone(CONTEXT_MENU_GROUP_RINGTONE, position);
                        else
                            handleWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            handlePermissionAndSetRingtone(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
                        else
                            handleWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            handlePermissionAndSetRingtone(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                        else
                            handleWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        // Share link. Get the audio item.
                        if (playlist != null)
                        {
                            // The position comes from the menu item id, so it indexes this
                            // activity's playlist.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String message = describeItem(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else
                            {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            int message = R.string.error_no_playlist;
                            Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                        }

                        // Are we going to share?
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // The fetch itself starts in onPrepareDialog for the progress dialog, which reads
                // pendingTrackInfoItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_MP3_GETTING_METADATA);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh id keeps this PendingIntent separate from earlier ones, so
                            // extras from a previous request are not reused.
                            int requestCode = NotificationIds.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Built as a play request for the service, carrying the track,
                            // playlist id and manager prefix, so playback can start once the
                            // download completes.
                            Intent playIntent = new Intent("com.zenvinia.quranpage30.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio359303_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.zenvinia.quranpage30.extra.TITLE", title);
                            // The wrapped load intent lets the service reload this playlist from
                            // its file if it needs the playlist again.
                            Intent loadIntent = Audio359303_PlaylistManager.createLoadIntent(this, "Audio359303_playlist.json");
                            playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with the same URI and the play PendingIntent
                                // starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                } else
                                {
                                    Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_NOW:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // The same bound-or-intent choice as above, without autoplay.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_SELECTED:
                    // Play the selected song.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // For the playing track the service seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, so it starts
                        // from the beginning next time.
                        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Seek back to beginning.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else
                        if (audioCacheService != null)
                        {
                            // Set the track progress to zero so it restarts from beginning when playing.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // Notify the adapter that the state has changed.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Bound cache service first, DELETE intent as the fallback.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the sharing text for a track. Example: title "T", artist "A", year "Y", no album
     * gives "T (A, Y)", followed by a space and the URI when it is shareable; without a title the
     * URI alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        // Describe this track, including its metadata if that exists.
        String description = "";
        if (audioItem != null)
        {
            String baseTitle = audioItem.title;
            if (baseTitle != null && baseTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String title = baseTitle + " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else
                    if (hasYear)
                    {
                        title += year;
                    }
                    baseTitle = title += ")";
                }

                description = baseTitle;
                if (audioItem.hasShareableUri())
                    description = (description.length() > 0 ? description + " " : description) + audioItem.uri;
            } else
            {
                // Without a title, describe the track by its URI.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    description = audioItem.uri;
            }
        }
        String message = getString(R.string.listening_to, description);
        return message;
    }

    /**
     * Records the request, then asks for external storage write permission if needed, showing an
     * explanation first when the system says one should be shown. With the permission already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void handlePermissionAndSetRingtone(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The permission request code is the menu group id, which
                                // onRequestPermissionsResult uses to pick the sound type.
                                ActivityCompat.requestPermissions(Audio359303.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio359303.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // Request code 1, 2 or 3 selects ringtone, notification or alarm.
            switch (requestCode)
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Back from the write-settings screen. If the permission is now granted and a request is
     * pending, the ringtone flow continues to the storage permission check; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // If the user has allowed write settings permission, set the ringtone.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        handlePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                } else
                {
                    // Abandon.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
   }

    /**
     * The granted case sets the sound for pendingTrackIndex, which handlePermissionAndSetRingtone
     * stored before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ids for the managed dialogs: the track-info view and the progress dialog shown while
     * metadata is fetched.
     */
    private static final int DIALOG_MP3_METADATA = 2;
    private static final int DIALOG_MP3_GETTING_METADATA = 3;

    /**
     * Managed dialogs are created once per id and then reused until removeDialog, so content that
     * changes is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_MP3_METADATA:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_MP3_GETTING_METADATA:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling removes the dialog so the next Track Info request creates and
                        // prepares it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_MP3_GETTING_METADATA);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills every section
     * from the trackInfo fields; for the progress dialog it starts the metadata fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_MP3_METADATA:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its field is
                    // non-empty and hidden otherwise; the album, year, stream and description
                    // sections follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; scrolling before layout would have no content to
                                // scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_MP3_GETTING_METADATA:
            {
                // The pending item is read at preparation time; the rotation path restores it from
                // the saved state.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live streams get shoutcast data; other items are read for tags from an asset
                    // or over the network.
                    if (item.type.isLiveStream())
                    {
                        // Read the stream's shoutcast info, unless it failed before.
                        if (isNewTrackInfo(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(new MetadataTaskListener()
                            {
                                @Override
                                public void onResult(ShoutcastInfo info)
                                {
                                    // A failed read gives ShoutcastInfo.empty(): it records the
                                    // stream's URL in lastBadHtml, and showTrackInfo treats it as
                                    // no info.
                                    if (info == ShoutcastInfo.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream whose earlier read failed is shown at once with empty info
                        // instead of being read again.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    // Shared by the asset and network tasks; it clears the pending fetch, swaps
                    // the progress dialog for the info dialog and falls back to the playlist title
                    // when the tags have none.
                    TrackInfoListener tagListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo tags)
                        {
                            // A track without tags (null) leaves all four null.
                            String title = tags != null ? tags.title : null, artist = tags != null ? tags.artist : null,
                                    album = tags != null ? tags.album : null, year = tags != null ? tags.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_MP3_GETTING_METADATA);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_MP3_METADATA);
                        }
                    };
                    // Assets are opened locally through the asset manager; anything else is
                    // fetched from its URI by the network task.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present: folder "audio" and URI
                            // "a.mp3" give "audio/a.mp3"; an empty or null folder leaves the URI
                            // as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // The error is reported through a posted runnable that receives
                                // the activity and the item.
                                handler.post(new Audio359303_AssetErrorRunnable(this, item));
                            }
                            return;
                        }
                    }
                    NetworkMetadataTask remoteTask = new NetworkMetadataTask(tagListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, the progress dialog is removed and a toast shown on a later
                // handler pass rather than during prepare.
                if (handler != null)
                {
                    // The runnable receives the activity.
                    handler.post(new Audio359303_NoTrackRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Builds the toolbar menu: the share item is kept and shown as an action only while sharing is
     * enabled, and the refresh item is kept only while needRefresh is set. A refresh indicator
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Create the refresh action menu item, if any.
        if (needRefresh)
        {
            // Keeping the item lets show and hide of the refresh indicator expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing)
                showRefreshIndicator();
        } else
        {
            // We dont need one.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle and repeat menu items.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
       }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Called when a user selects a menu item. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // updated marks an item handled here; an unhandled item is passed to the superclass.
        boolean updated = false;

        switch (item.getItemId())
        {
            // The scroll position and current track are saved before the playlist is rebuilt by an
            // expansion.
            case R.id.refresh:
            {
                // Save playback state.
                savePlaybackState();

                // Expand the playlist.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                updated = true;
            }
            break;
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                updated = true;
                break;
            case R.id.share:
                String description = "";
                // With a prepared service, the text is built from the service's now-playing text
                // and current item; otherwise from the playlist's current track. Both fall back to
                // the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String baseTitle = audioService.getNowPlayingText();
                    if (baseTitle != null && baseTitle.length() > 0 && !baseTitle.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, baseTitle);
                    }

                    // User wants to share the currently playing track.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri())
                        description = (description.length() > 0 ? description + " " : description) + audioItem.uri;
                } else
                {
                    // Try the current index of the playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                updated = true;
                break;
            // The shuffle choices leave updated false, so the superclass also receives these items
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updated = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updated = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updated = true;
                }
                break;
            case R.id.stop:
                // Stop playing.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                updated = true;
                break;
        }
        if (!updated)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        } else
            return true;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, and, with a playlist, the playback
     * state name and current track index in the activity's own preferences; commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        // Save the current list position and playback state.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Dispatches the control panel buttons by view id. Play, pause and stop go to the service
     * through intents; prev and next go to the service when it plays this playlist, and otherwise
     * only move the highlighted track.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play/Resume Playback
                if (audioService != null)
                {
                    // The service is given this playlist first, so play starts this list even when
                    // another was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent; 0 is used only when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause)
            {
                // Pause Playback
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (id == R.id.stop)
            {
                // Stop playing.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (id == R.id.prev)
            {
                // Previous Track
                if (isPlayingCurrentPlaylist())
                {
                    // We are playing this playlist, so send it a message.
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                {
                    // We are not playing this playlist, so simply change the highlight, ready to
                    // hit the play button.
                    if (playlist != null)
                    {
                        // Only the selection moves; redrawing the list shows the new highlight,
                        // ready for the play button.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (id == R.id.next)
            {
                // Next Track
                if (isPlayingCurrentPlaylist())
                {
                    // We are playing this playlist, so send it a message.
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                {
                    // We are not playing this playlist, so simply change the highlight, ready to
                    // hit the play button.
                    if (playlist != null)
                    {
                        // MANUAL tells the playlist that the user asked for the next track rather
                        // than a track ending.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (id == R.id.indicator_repeat)
            {
                // Change playlist repeat mode.
                Playlist.RepeatMode current = getRepeatMode();
                // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (current)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Opens the named preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf needs a stored name that is a
     * ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon, persists
     * the choice and shows the message when there is one. The service's playlist is shuffled only
     * when its order differs from this one's, so when both refer to one object it is not shuffled
     * a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Set the active playlist's state.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // If a playlist is currently playing, set its playback state.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
                audioPlaylist.shuffle();
        }

        // Show whether shuffle is on.
        updateShuffleIndicator(mode);

        // Save the state to Shared Preferences.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast so the user knows what is happening.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE keeps the
     * icon and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The service is told through setRepeatMode, the activity's playlist through its field; the
     * icon, preference and message follow the same steps as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Show whether repeat is on.
        updateRepeatIndicator(mode);

        // Save the state to Shared Preferences.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a toast so the user knows what is happening.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS, OFF and unknown modes use the plain repeat
     * icon, and only OFF and unknown modes use the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Without a telephony manager the device is treated as a phone; otherwise any phone type
     * except PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Checks that external storage is mounted, that the track exists and is not a live stream, and
     * that a ringtone is requested only on a phone; it then hands the item, playlist folder and
     * sound type to SetRingtoneService. Each failed check shows its own toast instead.
     */
    private void setRingtoneOfType(int index, int type)
    {
        // Check if external storage is writable
        final String state = android.os.Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Get the audio item.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // Streaming content cannot be set as a ringtone, notification or alarm sound.
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                    } else
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone cannot be set on a non-phone device.
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Set the audio file as a ringtone, notification sound or alarm sound.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The folder is sent with the item so the service can resolve a relative
                        // track path, as the asset path is built in onPrepareDialog.
                        final String itemKey = "com.zenvinia.quranpage30.SetRingtoneService.AUDIO_ITEM";
                        setRingtoneIntent.putExtra(itemKey, audioItem);
                        final String folderKey = "com.zenvinia.quranpage30.SetRingtoneService.AUDIO_FOLDER";
                        setRingtoneIntent.putExtra(folderKey, playlist.folder);
                        final String typeKey = "com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_TYPE";
                        setRingtoneIntent.putExtra(typeKey, type);
                        startService(setRingtoneIntent);
                    }
                } else
                {
                    int message = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
                }
            } else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
            }
        } else
        {
            // Can't write ringtone if external storage is not writeable.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(Audio359303.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 (M) apps need no special grant to change system settings, so this reports true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the request and offers to open the system write-settings page; negative, other
     * buttons and cancel drop the request, and the positive path resumes in onActivityResult.
     */
    private void handleWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's own
                                // package rather than the general list.
                                intent.setData(Uri.parse("package:com.zenvinia.quranpage30"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Each run flips the time label between visible and invisible; start and stop come from the
     * playback handlers, and the stop paths set the label visible again.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The playlist is handed to the manager through its static current playlist, which must be set
     * before startService; the manager reports back with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.zenvinia.quranpage30.Audio359303.PlaylistManager.action.SAVE",
                null, this, Audio359303_PlaylistManager.class);
        saveIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359303_playlist.json");
        Audio359303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Empty or null messages are ignored; otherwise the reused toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
