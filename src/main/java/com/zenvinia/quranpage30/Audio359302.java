/*
 * Shows one playlist of audio tracks in a RecyclerView with transport, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloads. The playlist is built from resource arrays or, when expandable, loaded or
 * expanded by Audio359302_PlaylistManager, which hands the result over in a static slot and
 * announces it with a local broadcast. onStart binds both services and registers three local
 * receivers that onStop removes, and onServiceConnected reconciles the shown playlist with the
 * service's. Shuffle and repeat modes persist in shared preferences, and context menu choices lead
 * to sharing, track info dialogs, caching or a permission chain that ends in SetRingtoneService.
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

public class Audio359302 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * both share paths pass it to AppNameResolver for their fallback text.
     */
    int appNameResId = -1;
    private static boolean enabled = true;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingTrackIndex this carries a sound request across the write settings
     * screen, the rationale dialog and the runtime permission prompt. The value is the sound kind
     * (1 ringtone, 2 notification, 3 alarm), also used as the permission request code, and -1
     * means no request is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending sound request applies to, or -1. It lives only in this field, so it
     * does not survive the activity being recreated.
     */
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. It is saved in
     * the instance state and put back in onCreate, and the Stopped and now-playing branches of the
     * service receiver compare it with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Fields from showingTrackInfo to trackInfoScrollY hold the track info dialog's content.
     * showTrackInfo fills them, onPrepareDialog for dialog 2 reads them, and onSaveInstanceState
     * and onCreate carry them across recreation so an open dialog shows the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, and a non-null value after recreation makes onCreate treat track info as in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose info fetch failed. The stream listener's onError writes
     * it, and hasNewHtml compares against it, so asking again for the same stream skips the
     * network and shows its info straight away without listener figures. Volatile makes a write
     * from another thread visible to the main thread.
     */
    volatile String lastHtml;
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a service plays track 0, unless
     * autoPlayTrack is set.
     */
    private boolean autoPlayPending;
    /**
     * Track to start from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on
     * a fresh start and cleared once used, so recreation does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressVisible;
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown in the list. After onServiceConnected it can be the very object the service
     * plays from, so cursor moves made by either side are seen by both.
     */
    private Playlist playlist;
    private AudioCacheApi serviceCallbacks;
    /**
     * One Toast reused by showToast for mode changes.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyThemeColors replaces it from the toolbar theme or
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Current phase of the paused-time blink; progressBlinker flips it on each run.
     */
    private boolean progressToggle = false;
    /**
     * Created with the activity, so its posts run on the main thread; metadata callbacks use it to
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Play and pause buttons are looked up lazily and cached; updatePlayControls shows exactly one
     * of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Screen rotation seen in onCreate, or -1 if no display was found.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio359302_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared checker whether the "material" parent can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one item as the listening_to string around a description. With
     * title "T", album "A", no artist and year "Y", the description is "T (A, Y)", followed by a
     * space and the URI when the item has a shareable URI. With no title the description is the
     * URI alone, and with no item or neither value it is empty, but the result is still the
     * formatted listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String label = item.album;
                String artist = item.artist;
                String record = item.year;
                boolean hasLabel = label != null && label.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasRecord = record != null && record.length() > 0;
                // Only non-empty fields go inside the parentheses, in the order album, artist,
                // year, separated by ", ", and the parentheses are left out when all three are
                // empty.
                if(hasLabel || hasArtist || hasRecord) {
                    title += " (";
                    if(hasLabel) {
                        title += label;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasRecord) {
                            title += ", " + record;
                        }
                    }
                    else if(hasArtist) {
                        title += artist;
                        if(hasRecord) {
                            title += ", " + record;
                        }
                    }
                    else if(hasRecord) {
                        title += record;
                    }
                    title += ")";
                }
                // The URI follows the title part only for items that report a shareable URI.
                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        String nowListeningTo = this.getString(R.string.listening_to, text);
        return nowListeningTo;
    }

    /**
     * Each entry's item id carries the row position and its group id names the action;
     * onContextItemSelected switches on the group id and reads the row back from the item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu entries at all; a null item at a valid row still
        // gets the sound and share entries under a generic header.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm entries only need their
            // flags.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * row. An item id of -1 and unknown groups go to the superclass. Every case that breaks out of
     * the switch falls to the final return true, so the selection counts as handled even when that
     * case did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = null;
        boolean handled = false;
        int position = menuItem.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch(menuItem.getGroupId()) {
            // Groups 1 to 3 start the sound chain: with write settings access it goes straight to
            // the storage permission step, otherwise the write settings dialog comes first and
            // onActivityResult resumes the chain. The group number travels on as the sound kind
            // and request code.
            case 1: {
                if(this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.ensureStoragePermission(1, position);
                        return true;
                    }
                    this.ensureWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            }
            case 2: {
                if(this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.ensureStoragePermission(2, position);
                        return true;
                    }
                    this.ensureWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            }
            case 3: {
                if(this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.ensureStoragePermission(3, position);
                        return true;
                    }
                    this.ensureWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            }
            // Shares the row's description as plain text through the system chooser; a missing
            // playlist or item shows a toast and sends nothing.
            case 4: {
                if(this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if(item != null) {
                            String shareText = this.describeItem(item);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 6 opens the track info flow: it stores the item and shows the progress dialog,
            // and onPrepareDialog for id 3 starts the fetch for pendingItem.
            case 6: {
                if(this.playlist != null) {
                    item = this.playlist.getItem(position);
                    if(item != null) {
                        item.type.isLiveStream();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download then play: only cacheable items that are not live streams qualify. A PLAY
            // intent for AudioService carrying the row, player type 0, playlist id, manager
            // prefix, title and a pending intent to reload the saved playlist is wrapped in a
            // PendingIntent and handed to the cache service to fire once the download finishes.
            case 11: {
                if(this.playlist == null) {
                    break;
                }
                item = this.playlist.getItem(position);
                if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    int pendingIntentId = NotificationIds.nextId();
                    Playlist localPlaylist = this.playlist;
                    String itemTitle = item.title;
                    Intent intent = new Intent("com.zenvinia.quranpage30.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", position);
                    intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
                    if(localPlaylist != null) {
                        intent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_ID", localPlaylist.id);
                    }
                    intent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_MANAGER_PREFIX", Audio359302_PlaylistManager.getPackagePrefix());
                    if(itemTitle != null && !itemTitle.isEmpty()) {
                        intent.putExtra("com.zenvinia.quranpage30.extra.TITLE", itemTitle);
                    }
                    Intent playlistLoadIntent = Audio359302_PlaylistManager.createLoadIntent(this, "Audio359302_playlist.json");
                    // Both pending intents get their request codes from NotificationIds.nextId.
                    PendingIntent playlistLoadPending = PendingIntent.getService(this, NotificationIds.nextId(), playlistLoadIntent, 0);
                    intent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);
                    PendingIntent service = PendingIntent.getService(this, pendingIntentId, intent, 0);
                    if(service != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true, which also starts the
                        // service if it is not running.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, service);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
            // Queues a download without autoplay, directly when bound or by a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if(this.playlist == null) {
                    break;
                }
                item = this.playlist.getItem(position);
                if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(item.uri);
                    }
                    else {
                        Intent intent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", item.uri);
                        intent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                    return true;
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                if(this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                item = this.playlist.getItem(position);
                if(item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                    return true;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row through playTrackAt.
            case 14:
            case 15: {
                this.playTrackAt(position);
                getEventKey();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop apply only to the row the service is on in this same list. As in
                // every user command, startIndex is reset and auto-resume is turned off first.
                if(this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Stop carries the same checks and resets as pause, but sends the stop action.
            case 17: {
                if(this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restarts a track from zero. If the service is on this row of this list it seeks to 0
            // and also zeroes the cached progress; otherwise only the cache service's stored
            // progress is zeroed. With neither possible nothing changes, and the list is redrawn
            // only when something did.
            case 18: {
                if(this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean currentPlaylistActive = this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                if(currentPlaylistActive) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null) {
                        String trackUrl = this.playlist.getUri(position);
                        this.audioCacheService.setProgress(trackUrl, 0);
                    }
                    handled = true;
                }
                else if(this.audioCacheService != null) {
                    String trackUrl = this.playlist.getUri(position);
                    this.audioCacheService.setProgress(trackUrl, 0);
                    handled = true;
                }
                if(handled) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                    break;
                }
                break;
            }
            // Deletes the row's cached file, through the bound cache service or a DELETE intent
            // when not bound.
            case 19: {
                if(this.playlist == null) {
                    break;
                }
                item = this.playlist.getItem(position);
                if(item != null) {
                    if(this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(item.uri);
                    }
                    else {
                        Intent intent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", item.uri);
                        this.startService(intent);
                    }
                    return true;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Keeps the share action on the toolbar only when shareInMenu is set and drops the refresh
     * item unless needRefreshAction is true. The refresh item is cached so showRefreshProgress and
     * hideRefreshProgress can expand and collapse it, and a progress request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressVisible) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled marks choices dealt with here; anything else is offered to the superclass. The
     * shuffle choices leave handled false, so their return value is whatever the superclass
     * reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String shareText = "";
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the list position and state, then asks the playlist manager to rebuild the
            // playlist from the resource arrays; the result comes back as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                handled = true;
                this.savePlaybackState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; without one the mode is not changed and the
                // choice goes to the superclass.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // Prefers the service's now-playing text when it has a prepared track, skipping the
            // no_track placeholder, and appends the current item's URI when shareable. Without a
            // prepared service it describes the playlist's current item, and an empty result falls
            // back to the listening_to string with the app name.
            case R.id.share: {
                handled = true;
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if(item != null && item.hasShareableUri()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item = this.playlist.getCurrentItem();
                    shareText = this.describeItem(item);
                }
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
        }
        if(!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens. For repeat, any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if(shuffleSubMenu != null) {
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen, restores saved state, then picks the playlist source. If the playlist
     * manager is idle, an expandable playlist is loaded from its JSON file and otherwise one is
     * built at once from the resource arrays. If the manager is busy, this waits for its broadcast
     * and only shows progress while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio359302_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // The controls are inflated from a stub; if inflation gives nothing the stub is hidden,
        // and the later lookups simply find no buttons.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        // The recycler must be in the layout, since it is used without a null check here and in
        // later methods.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if(this.appNameResId == -1) {
            this.appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the status text and the refresh flags written by
        // onSaveInstanceState under the same keys.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if(intent != null) {
            // The autoplay extra is read only on a fresh start, so a recreated activity does not
            // start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if(!Audio359302_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio359302_track_types, R.array.Audio359302_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age passed is 0 while a track info dialog is shown or being fetched,
                // and 86400000 ms, one day, otherwise.
                this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0 : 86400000);
            }
            else {
                // A non-expandable playlist is built synchronously under a fixed key, with the
                // stored shuffle and repeat modes and this class's name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio359302/playlist_827162_698072_359302";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio359302_track_files, R.array.Audio359302_track_titles, R.array.Audio359302_track_descriptions, R.array.Audio359302_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored from the bundle.
            if(savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio359302_track_types, R.array.Audio359302_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if(Audio359302_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        this.applyThemeColors(-1);
    }

    // -1 derives the accent color from the toolbar theme.
    private void applyThemeColors(int color) {
        // If the toolbar theme cannot be resolved, accentColor keeps its previous value and only
        // the inactive color is reset from it.
        if(color == -1) {
            int toolbarTheme = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeAttrs.getContrastColor(ThemeAttrs.getThemeBackgroundColor(this, toolbarTheme));
                this.accentColor = color;
            }
        }
        else {
            this.accentColor = color;
        }
        // The inactive tint starts equal to the accent and becomes the disabled variant of the
        // toolbar background when the theme is known.
        this.inactiveColor = this.accentColor;
        int toolbarTheme = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            int toolbarColor = ThemeAttrs.getThemeBackgroundColor(this, toolbarTheme);
            this.inactiveColor = ThemeAttrs.getDisabledColor(toolbarColor, this.accentColor);
        }
        // Play, pause, skip buttons and time and title text use the accent; the shuffle and repeat
        // indicators start inactive until updateShuffleIndicator and updateRepeatIndicator recolor
        // them.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saving here keeps the list position and playback state in the activity's preferences
     * whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancelling the metadata task and dropping pendingItem keeps a late result from posting
     * dialog work for this activity; the service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls bar color alone; the tint is passed on, and a tint of
     * -1 makes applyThemeColors derive the color itself.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout)this.findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes the transport and mode buttons. Play, pause and stop need the bound service and do
     * nothing without it. Prev and next act through the service only while it plays this list;
     * otherwise they just move this list's cursor and redraw. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, 0
                    // when there is no playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if(id == R.id.prev) {
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if(id == R.id.next) {
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
     * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.LOAD", null, this, Audio359302_PlaylistManager.class);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359302_playlist.json");
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id and onPrepareDialog before every
     * showDialog. Id 2 is the track info view and id 3 the indeterminate progress shown while info
     * is fetched. removeDialog(3) discards the progress dialog so the next request builds it
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so it
                        // is not saved or shown again on recreation.
                        Audio359302.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio359302.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, but only
                // while a task is recorded.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio359302.this.metadataTask != null) {
                            Audio359302.this.metadataTask.cancel(true);
                            Audio359302.this.metadataTask = null;
                            Audio359302.this.pendingItem = null;
                            Audio359302.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Fills the cached dialogs each time they are shown. For id 2 every section whose text is
     * empty has its heading, divider and text hidden, and an empty title shows track_has_no_title.
     * For id 3 a new fetch starts for pendingItem, so every opening of the progress dialog runs
     * one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                View view = null;
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    String title = this.trackInfoTitle;
                    if(title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog's views have been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio359302.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if(divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                // Live streams are asked for their server figures unless this same URI failed last
                // time, in which case the dialog opens with the empty info and no fetch.
                if(item.type.isLiveStream()) {
                    if(this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTaskListener mtl = new MetadataTaskListener() {
                            // The result goes to showTrackInfo, which itself posts to the main
                            // thread.
                            public final void onResult(ShoutcastInfo info) {
                                Audio359302.this.showTrackInfo(item, info);
                            }
                            // On failure the URI is remembered so the next request skips the
                            // server. The dialog work is posted to the main thread; the server
                            // toast appears only when the info passed in is the very
                            // ShoutcastInfo.empty() instance, and the dialog then opens with the
                            // title and description alone.
                            public final void onError(final ShoutcastInfo sci) {
                                Audio359302.this.lastHtml = item.uri;
                                Audio359302.this.metadataTask = null;
                                Audio359302.this.pendingItem = null;
                                if(Audio359302.this.handler != null) {
                                    Audio359302.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio359302.this.removeDialog(3);
                                            if(sci == ShoutcastInfo.empty()) {
                                                String line2 = Audio359302.this.getString(R.string.unable_to_get_track_info_from_server);
                                                String toastText = item.title + " - " + line2;
                                                Toast t = Toast.makeText(Audio359302.this, toastText, Toast.LENGTH_SHORT);
                                                t.show();
                                            }
                                            Audio359302.this.showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(mtl);
                        this.metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Files and other non-stream items use Audio359302_MetadataCallback. Assets
                    // are opened from the app's assets, prefixed by the playlist folder when it is
                    // non-empty, so "a.mp3" in folder "audio" opens "audio/a.mp3".
                    this.pendingItem = item;
                    TrackInfoListener callback = new Audio359302_MetadataCallback(this, item);
                    if(item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            String dir = this.playlist != null ? this.playlist.folder : null;
                            if(dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            assetTask.execute(this.getAssets().openFd(path));
                        }
                        catch(IOException ie) {
                            ie.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio359302.this.removeDialog(3);
                                        String line2 = Audio359302.this.getString(R.string.unable_to_get_track_info_audioasset_io_error);
                                        String toastText = item.title + " - " + line2;
                                        Toast t = Toast.makeText(Audio359302.this, toastText, Toast.LENGTH_SHORT);
                                        t.show();
                                        Audio359302.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        NetworkMetadataTask networkTask = new NetworkMetadataTask(callback);
                        this.metadataTask = networkTask;
                        networkTask.execute(item.uri);
                    }
                }
            }
            else if(this.handler != null) {
                this.handler.post(new Audio359302_NoTrackRunnable(this));
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed live stream, which is when a fetch
     * is worth trying.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Clears the fetch bookkeeping at once, then on the main thread closes the progress dialog and
     * fills the info fields. With info, the title gains two line separators and the server
     * description, so "Live" with "News" becomes "Live", a blank line, then "News", and the stream
     * section lists status, listeners, peak, maximum and bitrate on five lines.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio359302.this.removeDialog(3);
                    if(info == null || info == ShoutcastInfo.empty()) {
                        Audio359302.this.trackInfoTitle = item.title;
                        Audio359302.this.trackInfoShoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        if(info.getDescription().length() > 0) {
                            Audio359302.this.trackInfoTitle = item.title + nl + nl + info.getDescription();
                        }
                        else {
                            Audio359302.this.trackInfoTitle = item.title;
                        }
                        Audio359302.this.trackInfoShoutcast = Audio359302.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + Audio359302.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + Audio359302.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + Audio359302.this.getString(R.string.metadata_max_listeners, info.maxListeners) + nl + Audio359302.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections for info shown through this path.
                    Audio359302.this.trackInfoArtist = "";
                    Audio359302.this.trackInfoAlbum = "";
                    Audio359302.this.trackInfoYear = "";
                    Audio359302.this.trackInfoDescription = item.description;
                    Audio359302.this.trackInfoScrollY = 0;
                    Audio359302.this.showingTrackInfo = true;
                    Audio359302.this.showDialog(2);
                    Audio359302.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    // Hands the reloaded playlist to the service, keeping the track the service is on.
    private void adoptServicePlaylist(Playlist newPlaylist) {
        // The receivers set this.playlist to the new list before calling, so the comparison below
        // is between the service's list and the new one. When they are not equal but are the same
        // playlist, the index is carried over. When they are neither equal nor the same playlist,
        // the service keeps its own list.
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.sync();
                if(!current.isEqualTo(this.playlist)) {
                    if(!current.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the item
                    // the service plays; otherwise the item is looked up in the new list, by item
                    // and then by URI. An index that is not valid there leaves the new list's
                    // cursor alone.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the handover, so
                // a paused or playing state is not lost.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the accent; off and any other mode reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this activity's list and on the service's list and reshuffles both when
     * turning shuffle on. The service's list is reshuffled only when its order differs from this
     * list's, so a list shared by both, already shuffled above, is not shuffled twice. The mode is
     * then committed to preferences, where getShuffleMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist current = null;
        if(this.audioService != null) {
            current = this.audioService.getPlaylist();
        }
        if(current != null) {
            current.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same_list = this.playlist != null && current.hasSameOrder(this.playlist);
                if(!same_list) {
                    current.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * accent; OFF and any other mode show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(mode) {
                case OFF: {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the accent tint is what the
                    // indicator ends up with.
                    iv.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service first, then to this list, the indicator and the stored
     * preference; the toast appears only for a non-empty message, and menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reusing one Toast means a new message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and while the service plays this list; in every other case
     * play shows.
     */
    private void updatePlayControls(boolean playing) {
        boolean showPause = playing && this.isPlaylistActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, under "listIndex", plus
     * this playlist's playback state and current index, in the activity's private preferences.
     * refreshPlaylistAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service counts as playing this list only when both exist and the service's playlist is
     * the same playlist as this one.
     */
    private boolean isPlaylistActive() {
        if(this.audioService != null && this.playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            return this.playlist.sameAs(current);
        }
        return false;
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
     * saved row. An explicit autoplay track wins over autoPlayPending, and either starts only when
     * the service is stopped, or paused on a different list. With the service paused on this list
     * the request is dropped without playing. Without a bound service nothing is cleared, so
     * onServiceConnected handles the request later.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio359302));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean same_list = this.playlist.sameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always qualifies while a paused
                // one qualifies only for another list.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !same_list) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if(!this.autoPlayPending) {
                    return;
                }
                boolean same_list = this.playlist.sameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !same_list) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here match what onCreate reads. The info dialog's scroll offset is read live from its
     * scroll view when it is showing, so reopening lands at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Seeds the manager's static last playlist with an empty list carrying the key, modes and id,
     * then asks the manager to build it from the four resource arrays and save it to the JSON
     * file. Progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio359302_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio359302/playlist_827162_698072_359302";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio359302_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359302_track_files);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359302_track_titles);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359302_track_descriptions);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359302_track_types);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359302_playlist.json");
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent, so the
     * manager finds it there when it handles the save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenvinia.quranpage30.Audio359302.PlaylistManager.action.SAVE", null, this, Audio359302_PlaylistManager.class);
        intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359302_playlist.json");
        Audio359302_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * If the refresh item does not exist yet the flag stays set for onCreateOptionsMenu to replay;
     * otherwise the item's action view is expanded and the flag cleared.
     */
    private void showRefreshProgress() {
        this.progressVisible = true;
        if(this.refreshMenuItem != null) {
            this.progressVisible = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressVisible = false;
    }

    /**
     * On coming back, an expandable playlist follows the manager's stored status: EXPANDED
     * rebuilds from resources, SAVED reloads the file with a one-day (86400000 ms) maximum age,
     * and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio359302_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers three local receivers. onStop undoes each
     * one, so registration here and removal there must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Player type comes from the podcast preferences each time the activity starts.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The flags stop a second bind while one is pending or active.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.zenvinia.quranpage30.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it, so the cache calls and "Cancel download" reach it.
        this.bindService(new Intent("com.zenvinia.quranpage30.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if onStop left its field null, so a start never
        // registers one twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.broadcast.STATE_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenvinia.quranpage30.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenvinia.quranpage30.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // If the service is not bound yet, the seek bar is disabled here and enabled again from
        // onServiceConnected.
        this.updateSeekBar();
    }

    /**
     * Looks the seek bar up on every call because onStop drops the reference. While the service
     * plays this list the bar is enabled, sized to the duration and set to the position, with -1
     * shown as 0:00, and the updater is posted one second ahead while playing. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the view reference has been dropped, as
                    // after onStop or playTrackAt.
                    if(this.trackTitleView == null) {
                        String title = this.audioService.getNowPlayingText();
                        this.setTrackTitle(title);
                    }
                    int progress = this.audioService.getPosition();
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    String totalTimeString = "0:00";
                    if(duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    this.setTotalTime(totalTimeString);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move playback, and only while the service plays this
                        // list; the time label follows the drag either way.
                        if(fromUser && Audio359302.this.audioService != null) {
                            if(Audio359302.this.isPlaylistActive()) {
                                Audio359302.this.audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            Audio359302.this.setCurrentTime(time);
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it is saved and restored with the
     * instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String string) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    private void setTotalTime(String string) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.zenvinia.quranpage30.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to OFF. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant. The playlist, service and OFF fallbacks are used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
     * valueOf rule.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAudioPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Lower-cases "Audio" and adds "_event", so the key is "audio_event".
     */
    private static String getEventKey() {
        String activityName = "Audio".toLowerCase();
        String eventKey = activityName + "_event";
        return eventKey;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId = R.string.ringtone;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "+soundType);
            }
        }
        return this.getString(resourceId);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and removes the three receivers registered in onStart. The
     * title view and seek bar references are dropped so the next start looks them up again, and
     * refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio359302_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind that is still pending, or whose service went away, is unbound too.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Runs when the activity is recreated for a configuration change, which sets configChanging
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative indexes are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if(itemIndex < 0) {
            return;
        }
        this.playTrackAt(itemIndex);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves this list's cursor first, so even without a service the row becomes current. With an
     * item and a bound service the list is handed over and PLAY is sent with the row index. The
     * title view is dropped so updateSeekBar refreshes the title. If the service is not bound yet,
     * it is bound with the same intent and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Takes the service from the binder and marks it bound, then reconciles playlists. A non-empty
     * service list that is the same playlist replaces this one, so both share one object. An empty
     * or missing service list receives this one. A different non-empty list is left playing.
     * Pending autoplay then runs, and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio359302.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Audio359302.this.serviceBound = true;
            Audio359302.this.updateSeekBar();
            // A service already paused makes the current time blink as soon as the activity
            // reconnects.
            if(Audio359302.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(Audio359302.this.progressBlinker != null) {
                    Audio359302.this.progressBlinker.start();
                }
            }
            if(Audio359302.this.playlist != null && Audio359302.this.audioService != null) {
                Playlist headPlaylist = Audio359302.this.audioService.getPlaylist();
                if(headPlaylist != null && headPlaylist.size() != 0) {
                    if(Audio359302.this.playlist.sameAs(headPlaylist)) {
                        Audio359302.this.playlist = headPlaylist;
                        Audio359302.this.audioService.startIndex = 0;
                        Audio359302.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio359302.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(headPlaylist);
                        }
                    }
                }
                else {
                    Audio359302.this.audioService.setPlaylist(Audio359302.this.playlist);
                    Audio359302.this.audioService.startIndex = 0;
                    Audio359302.this.audioService.setAutoPlay(false);
                }
                if(Audio359302.this.autoPlayTrack >= 0) {
                    Audio359302.this.playTrackAt(Audio359302.this.autoPlayTrack);
                    Audio359302.this.autoPlayTrack = -1;
                    Audio359302.this.autoPlayPending = false;
                }
                else if(Audio359302.this.autoPlayPending) {
                    Audio359302.this.playTrackAt(0);
                    Audio359302.this.autoPlayPending = false;
                }
            }
            Audio359302.this.updateShuffleIndicator(Audio359302.this.getShuffleMode());
            Audio359302.this.updateRepeatIndicator(Audio359302.this.getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays, so later calls still
            // reach the old object.
            Audio359302.this.serviceBound = false;
        }
    };

    /**
     * Alternates the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * space, so the controls do not shift.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Audio359302.this.currentTimeView != null) {
                // The visibility alternates on each run because the toggle flips after it is
                // applied.
                Audio359302.this.currentTimeView.setVisibility(Audio359302.this.progressToggle ? 0 : 4);
                Audio359302.this.progressToggle = !Audio359302.this.progressToggle;
            }
        }
    });

    /**
     * Reposts itself every second while the service is playing and stops when playback stops;
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio359302.this.audioService != null) {
                if(Audio359302.this.seekBar != null) {
                    int progress = Audio359302.this.audioService.getPosition();
                    if(progress != -1) {
                        Audio359302.this.seekBar.setProgress(progress);
                        Audio359302.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        Audio359302.this.seekBar.setProgress(progress);
                        Audio359302.this.setCurrentTime("0:00");
                    }
                    if(Audio359302.this.audioService.isPlaying()) {
                        Audio359302.this.seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Once the cache service connects it is told which cache file to use and to load the
     * activity's own cache file if missing, and a CacheSyncTask is started to reconcile cache
     * records with the files on disk and the playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio359302.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Audio359302.this.cacheBound = true;
            Audio359302.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Audio359302.this.audioCacheService.loadIfMissing("Audio359302_cache.dat");
            Audio359302.this.cacheTask = new CacheSyncTask();
            Audio359302.this.cacheTask.activity = Audio359302.this;
            Audio359302.this.cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio359302.this.cacheBound = false;
            Audio359302.this.serviceCallbacks = null;
        }
    };

    /**
     * Before API 23 there is no runtime write settings grant to check, so it reports true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks the user to open the system write settings screen for this
     * package. The result comes back to onActivityResult with request code 50; declining or
     * dismissing clears the pending request.
     */
    private void ensureWriteSettingsPermission(int type, final int item) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = item;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // showChoiceDialog gives both buttons this same listener.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenvinia.quranpage30"));
                        Audio359302.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio359302.this.pendingPermissionRequest = -1;
                        Audio359302.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio359302.this.pendingPermissionRequest = -1;
                        Audio359302.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio359302.this.pendingPermissionRequest = -1;
                Audio359302.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Remembers the request. If storage write permission is already granted the sound is set at
     * once and the request cleared. Otherwise it asks, first through a rationale dialog when the
     * platform says one should be shown, using the sound kind as request code so
     * onRequestPermissionsResult can tell which sound was wanted.
     */
    private void ensureStoragePermission(int type, final int item) {
        this.pendingPermissionRequest = type;
        this.pendingTrackIndex = item;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio359302.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio359302.this.pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio359302.this.pendingPermissionRequest = -1;
                                Audio359302.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio359302.this.pendingPermissionRequest = -1;
                                Audio359302.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio359302.this.pendingPermissionRequest = -1;
                        Audio359302.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else {
            switch(type) {
                case 1: {
                    this.setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * For request codes 1 to 3 a granted first result sets the sound for the remembered row. The
     * pending request is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the write settings screen, a granted access continues with the storage step
     * for the remembered request; refusal clears it. Other request codes only go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as having telephony unless its TelephonyManager reports PHONE_TYPE_NONE.
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows its own toast. SetRingtoneService then receives the item, the playlist folder
     * and the type, and reports back by local broadcast.
     */
    private void setAsSound(int index, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenvinia.quranpage30.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED take the manager's static last
     * playlist, apply the stored modes, pass it to the service and the adapter, and refresh the
     * indicators. NOT_LOADED rebuilds from resources, and an expanding error hides refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same_list is computed before this.playlist is replaced: true when the service
                // exists and has no list or is on the old one, so it follows the user onto the new
                // list.
                boolean same_list = Audio359302.this.audioService != null && (Audio359302.this.audioService.getPlaylist() == null || Audio359302.this.audioService.getPlaylist().sameAs(Audio359302.this.playlist));
                Playlist.RepeatMode repeat_mode = Audio359302.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio359302.this.getShuffleMode();
                Playlist pl = Audio359302_PlaylistManager.getLastPlaylist();
                if(pl != null) {
                    Audio359302.this.playlist = pl;
                    // Modes from preferences override whatever the loaded file stored.
                    Audio359302.this.playlist.repeatMode = repeat_mode;
                    Audio359302.this.playlist.shuffleMode = shuffle_mode;
                    Audio359302.this.adoptServicePlaylist(Audio359302.this.playlist);
                    Audio359302.this.refreshPlaylistAdapter();
                    Audio359302.this.updateShuffleIndicator(Audio359302.this.getShuffleMode());
                    Audio359302.this.updateRepeatIndicator(Audio359302.this.getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    Audio359302.this.savePlaylist();
                    if(same_list) {
                        Audio359302.this.audioService.setPlaylist(Audio359302.this.playlist);
                        Audio359302.this.audioService.startIndex = 0;
                    }
                    Audio359302.this.updateSeekBar();
                    // If the service is paused on this list, the time starts blinking again.
                    if(Audio359302.this.audioService != null && Audio359302.this.isPlaylistActive() && Audio359302.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(Audio359302.this.progressBlinker != null) {
                            Audio359302.this.progressBlinker.start();
                        }
                    }
                }
            }
            else if("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio359302.this.expandPlaylist();
            }
            else if("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same_list = Audio359302.this.audioService != null && (Audio359302.this.audioService.getPlaylist() == null || Audio359302.this.audioService.getPlaylist().sameAs(Audio359302.this.playlist));
                Playlist.RepeatMode repeat_mode = Audio359302.this.getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = Audio359302.this.getShuffleMode();
                Playlist pl = Audio359302_PlaylistManager.getLastPlaylist();
                if(pl != null) {
                    Audio359302.this.playlist = pl;
                    Audio359302.this.playlist.repeatMode = repeat_mode;
                    Audio359302.this.playlist.shuffleMode = shuffle_mode;
                    Audio359302.this.adoptServicePlaylist(Audio359302.this.playlist);
                    Audio359302.this.refreshPlaylistAdapter();
                    Audio359302.this.updateShuffleIndicator(Audio359302.this.getShuffleMode());
                    Audio359302.this.updateRepeatIndicator(Audio359302.this.getRepeatMode());
                    // No save here; the expand request already asked the manager to save after
                    // expanding.
                    if(same_list) {
                        Audio359302.this.audioService.setPlaylist(Audio359302.this.playlist);
                        Audio359302.this.audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager supplied no playlist.
                Audio359302.this.hideRefreshProgress();
            }
            else if(!"com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.zenvinia.quranpage30.Audio359302.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String plStatus = intent.getStringExtra("com.zenvinia.quranpage30.PlaylistManager.extra.STATUS");
                    if(plStatus != null) {
                        // valueOf throws IllegalArgumentException if the status extra is not a
                        // PlaylistStatus name.
                        PlaylistStatus status = PlaylistStatus.valueOf(plStatus);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Audio359302.this.hideRefreshProgress();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this list;
     * every broadcast is ignored otherwise, including while no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int player_type = 0;
            if(!Audio359302.this.isPlaylistActive()) {
                return;
            }
            if("com.zenvinia.quranpage30.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenvinia.quranpage30.extra.STATE");
                player_type = intent.getIntExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, or valueOf throws.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops the blink, zeroes the bar and time and shows
                    // the new now-playing text.
                    case Preparing: {
                        if(Audio359302.this.audioService != null) {
                            String title = Audio359302.this.audioService.getNowPlayingText();
                            Audio359302.this.setTrackTitle(title);
                        }
                        Audio359302.this.updatePlayControls(true);
                        if(Audio359302.this.progressBlinker != null && Audio359302.this.currentTimeView != null) {
                            Audio359302.this.progressBlinker.stop();
                            Audio359302.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Audio359302.this.seekBar != null) {
                            Audio359302.this.seekBar.setProgress(0);
                        }
                        Audio359302.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped zeroes the bar and time, shows play and stops the blink. A real
                    // title is cleared to blank, while the no_track placeholder is left showing.
                    case Stopped: {
                        if(Audio359302.this.seekBar == null) {
                            Audio359302.this.seekBar = (SeekBar)Audio359302.this.findViewById(R.id.seekbar);
                        }
                        if(Audio359302.this.seekBar != null) {
                            Audio359302.this.seekBar.setProgress(0);
                        }
                        Audio359302.this.setCurrentTime("0:00");
                        Audio359302.this.updatePlayControls(false);
                        if(Audio359302.this.progressBlinker != null && Audio359302.this.currentTimeView != null) {
                            Audio359302.this.progressBlinker.stop();
                            Audio359302.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(Audio359302.this.statusText != null && !Audio359302.this.statusText.equals(Audio359302.this.getString(R.string.no_track))) {
                            Audio359302.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through updateSeekBar, which also restarts the one-second
                    // progress updater.
                    case Playing: {
                        Audio359302.this.updateSeekBar();
                        Audio359302.this.updatePlayControls(true);
                        if(Audio359302.this.progressBlinker != null && Audio359302.this.currentTimeView != null) {
                            Audio359302.this.progressBlinker.stop();
                            Audio359302.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Audio359302.this.updatePlayControls(false);
                        if(Audio359302.this.progressBlinker != null) {
                            Audio359302.this.progressBlinker.start();
                            break;
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so they can reflect the new state.
                RecyclerView.Adapter adapter = Audio359302.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio359302.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.zenvinia.quranpage30.extra.SEEK_POSITION", 0);
                    Audio359302.this.seekBar.setProgress(progress);
                    String time = TimeFormatter.format(progress);
                    Audio359302.this.setCurrentTime(time);
                }
            }
            else if("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A real text that arrives while
                // stopped blanks the title instead, unless the title already shows no_track.
                String text = intent.getStringExtra("com.zenvinia.quranpage30.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = Audio359302.this.getString(R.string.no_track);
                }
                else if(Audio359302.this.audioService != null && Audio359302.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio359302.this.statusText != null && !Audio359302.this.statusText.equals(Audio359302.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio359302.this.setTrackTitle(text);
            }
            else if("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.zenvinia.quranpage30.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE");
                if(error != null) {
                    Audio359302.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the service's playback state, on a background thread that reads the activity's fields.
     * Returns whether any record changed so onPostExecute can redraw the list. It checks
     * cancellation between items, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio359302 activity;
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean playing = false;
            boolean updated = false;
            boolean network_available = false;
            boolean is_wifi = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                network_available = ConnectionUtils.isStorageAvailable();
                is_wifi = ConnectionUtils.isNetworkAvailable();
                if(this.activity.audioService != null) {
                    playing = this.activity.playlist.sameAs(this.activity.audioService.getPlaylist());
                    // When this list is not the service's, the comparison item is
                    // AudioItem.empty().
                    AudioItem playing_item = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int item_count = this.activity.playlist.size();
                    for(int i = 0; i < item_count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean is_playing_item = item.matches(playing_item);
                            if(this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(url);
                                // A record in DOWNLOADED state that is not flagged downloaded is
                                // checked against its file. If the file exists, the record gets
                                // the flag; if not, it drops back to NONE. The file is only looked
                                // at when storage is available, so without it every such record is
                                // reset to NONE.
                                if(!ci.downloaded) {
                                    CacheItem.CacheItemState state = ci.state;
                                    if(state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean remove = true;
                                        if(network_available && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String filename = this.activity.audioCacheService.getFilePath(ci.fileName);
                                            File file = new File(filename);
                                            if(file.exists()) {
                                                remove = false;
                                            }
                                        }
                                        if(remove) {
                                            this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                        }
                                        else {
                                            this.activity.audioCacheService.setFlag(url, true);
                                        }
                                        updated = true;
                                    }
                                }
                                else {
                                    // A record flagged downloaded keeps the flag only when
                                    // storage is available and its file exists. In every other
                                    // case the flag is cleared. Here remove ends up true only when
                                    // the file is found, and that case leaves the record as it is.
                                    boolean remove = false;
                                    if(network_available && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        String filename = this.activity.audioCacheService.getFilePath(ci.fileName);
                                        File file = new File(filename);
                                        if(file.exists()) {
                                            remove = true;
                                        }
                                    }
                                    if(!remove) {
                                        this.activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheItemState state = ci.state;
                                // Queued entries start downloading only with a network. Items that are
                                // live streams or are not downloadable never start.
                                if(is_wifi && state == CacheItem.CacheItemState.QUEUED) {
                                    if(item.isCacheable()) {
                                        if(!item.type.isLiveStream()) {
                                            this.activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                }
                                else if(state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                    if(!playing || !is_playing_item) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused, whether or not it had a cache
                            // record; other states leave it alone.
                            if(playing && is_playing_item) {
                                if(this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setState(url, this.activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                    updated = true;
                                }
                                else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int item_count = this.activity.playlist.size();
                    for(int i = 0; i < item_count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(url);
                                if(!ci.downloaded) {
                                    CacheItem.CacheItemState state = ci.state;
                                    if(state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean remove = true;
                                        if(network_available && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                            String filename = this.activity.audioCacheService.getFilePath(ci.fileName);
                                            File file = new File(filename);
                                            if(file.exists()) {
                                                remove = false;
                                            }
                                        }
                                        if(remove) {
                                            this.activity.audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
                                        }
                                        else {
                                            this.activity.audioCacheService.setFlag(url, true);
                                        }
                                        updated = true;
                                    }
                                }
                                else {
                                    boolean remove = false;
                                    if(network_available && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                        String filename = this.activity.audioCacheService.getFilePath(ci.fileName);
                                        File file = new File(filename);
                                        if(file.exists()) {
                                            remove = true;
                                        }
                                    }
                                    if(!remove) {
                                        this.activity.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if(!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
