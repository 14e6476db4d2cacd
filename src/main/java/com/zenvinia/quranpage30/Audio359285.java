/*
 * Shows one audio playlist, plays it through a bound AudioService and tracks download state
 * through a bound AudioCacheService. The playlist is built straight from resource arrays, or, when
 * those arrays need expanding, it is loaded, expanded and saved by the playlist manager service,
 * which reports back through local broadcasts to PlaylistManagerReceiver. The activity sends play,
 * pause, stop, next and previous as intents to the service and reads state back from the bound
 * service, from AudioServiceReceiver broadcasts and from a runnable that polls the position every
 * second. Row context menus set ringtones (after a write-settings step and a storage-permission
 * step, with the pending request kept in fields), share tracks, fetch track info for a dialog, and
 * drive cache downloads. Services are bound and receivers registered in onStart and released in
 * onStop, and each cache connection starts a CacheSyncTask that matches cache entries against
 * files on disk and the player state.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener, and refreshPlaylistView passes it to the list adapter in all three
 * roles.
 */
public class Audio359285 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean verbose = true;
  /**
   * One checker shared by every instance, used only by isParentReachable.
   */
  private static AndromoActivity.ParentReachabilityChecker parentResolver = new AndromoActivity.ParentReachabilityChecker();

  /**
   * True when the track resource arrays need expanding by the playlist manager; onCreate then
   * loads the playlist from its file instead of building it, onRestart reloads or re-expands it,
   * and onStop saves it. Kept across recreation under "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When true, the next connection or list refresh starts track 0. onCreate sets it to false, and
   * onServiceConnected and refreshPlaylistView clear it again once they have acted on it.
   */
  private boolean refreshPending;
  /**
   * Display rotation read in onCreate; stays -1 when no display is returned.
   */
  private int rotation = -1;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * String resource id of the app name, looked up once in onCreate while still -1; share actions
   * use it for the fallback text when a track gives no text.
   */
  int appIconId = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null while the options menu has not been built or refresh was
   * removed from it; progress requests made while it is null are remembered in progressRunning.
   */
  private MenuItem refreshMenuItem;
  /**
   * True only when refresh progress was asked for before refreshMenuItem existed;
   * onCreateOptionsMenu then shows the progress. Saved as "StartProgressWhenActionReady".
   */
  private boolean progressRunning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set to true when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog (id 2) is meant to be up; its OK button and cancel clear it,
   * and onCreate uses a restored true to reload the playlist with a max age of zero.
   */
  boolean showingTrackInfo;

  /**
   * Content view of dialog 2, inflated once in onCreateDialog and filled in again on every
   * onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, read from its scroll view on save and applied again after
   * the description text is set.
   */
  int trackInfoScrollY;
  /**
   * These strings feed the info dialog sections in onPrepareDialog; a null or empty value hides
   * the heading, divider and text of its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. onContextItemSelected sets it before showing dialog 3,
   * onPrepareDialog(3) reads it to start the fetch, and showTrackInfo or a cancel clears it. It is
   * saved as a parcelable so that a recreated activity knows a fetch was pending.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task; it is cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata fetch returned the empty info; hasNewHtml reports
   * false for that uri, so the info dialog shows empty info without fetching again. It is written
   * from the stream task's result callback.
   */
  volatile String lastBadHtml;
  /**
   * Action type (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request still
   * going through the permission steps; -1 in both means none is pending.
   */
  private int pendingPermissionType;
  private int pendingPermissionTrack;
  /**
   * The activity's playlist. onServiceConnected replaces it with the service's own instance when
   * the two are sameAs, so both then work on one object.
   */
  private Playlist playlist;
  private AudioCacheApi pendingLoader;
  /**
   * Player type read from PodcastPreferences on each onStart.
   */
  private PlayerType streamingMode;
  /**
   * One toast is reused, so a new message replaces the text of the one showing instead of queuing
   * another.
   */
  private Toast toast;

  /**
   * Accent and inactive tints start at the constructor value and are replaced by
   * applyToolbarTheme; the icon updaters read them to tint the shuffle and repeat indicators.
   */
  private int accentColor;
  private int inactiveColor;
  /**
   * Background color last given by onToolbarSwatchReady and painted on the music controls bar.
   */
  private int toolbarColor;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * serviceBound follows the audio service connection; serviceBindRequested is set whenever
   * bindService is called, so onStart does not bind twice while a bind is pending. onStop clears
   * both after unbinding.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Follows the cache service connection; set on connect and cleared on disconnect.
   */
  private boolean cacheBound;

  /**
   * These flags gate the ringtone, notification, alarm and share entries in the row context menu
   * and the share action; only the constructor sets them.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuVisible;
  /**
   * Looked up again on each updatePlayerUi and set to null in onStop, which stops progressRunnable
   * from touching it or posting again.
   */
  private SeekBar seekBar;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Last text given to setTrackTitle; saved across recreation, and compared with the no_track
   * string to decide whether a stopped player blanks the title.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Current phase of the paused-time blink; each tick of the blink runnable flips it.
   */
  private boolean animating;

  /**
   * Created with the activity, so runnables posted to it run on the thread that built the
   * activity; used to show the info dialogs after metadata tasks finish.
   */
  private final Handler handler;
  /**
   * Track to start once both the playlist and the service are ready, taken from the launch
   * intent's "AutoPlayTrack" extra; -1 means none, and it is reset to -1 once used.
   */
  private int autoPlayTrack;

  private ServiceConnection cacheServiceConnection;
  private ServiceConnection audioServiceConnection;
  private BlinkController blinkController;
  private Runnable progressRunnable;

  /**
   * Sets field defaults and builds the two service connections, the blink controller and the
   * progress runnable; the views and services they touch are looked up later, so each one checks
   * for null.
   */
  public Audio359285() {
    streamingMode = PlayerType.STREAM;
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
    toast = null;
    accentColor = 0xdfffffff;
    inactiveColor = 0xdfffffff;
    serviceBound = false;
    serviceBindRequested = false;
    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareEnabled = true;
    shareMenuVisible = true;
    animating = false;
    handler = new Handler();
    autoPlayTrack = -1;

    audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder carries the service through serviceReference. The UI is refreshed at once so
        // that the seek bar and buttons reflect a player that may already be running.
        audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
        serviceBound = true;
        updatePlayerUi();
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null)
          blinkController.start();
        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // When the service already holds a non-empty playlist that is sameAs this one, the
          // activity and adapter adopt the service's instance; when the service holds nothing, or
          // an empty list, it is given this playlist. A different non-empty playlist in the
          // service is left alone.
          if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (playlist.sameAs(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
              if (audiolistadapter != null)
                audiolistadapter.setPlaylist(servicePlaylist);
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          // A pending auto-play track takes priority over refreshPending; both paths clear
          // refreshPending so the track is not started again by refreshPlaylistView.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            refreshPending = false;
          } else if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
        // The indicators are drawn from the stored preferences, not from the service's playlist.
        updateShuffleIcon(getShuffleModePref());
        updateRepeatIcon(getRepeatModePref());
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentname) {
        serviceBound = false;
      }
    };
    // On connect the service first switches to the shared cache file and then loads this
    // activity's own cache file if it is missing; the sync task is started only after
    // audioCacheService is set, since its background loop reads it.
    cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
        cacheBound = true;
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService.loadIfMissing("Audio359285_cache.dat");
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio359285.this;
        cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentname) {
        cacheBound = false;
        // Only the pending loader is dropped here; a sync task already running keeps its own
        // reference to the activity.
        pendingLoader = null;
      }
    };
    // Toggles the current time label to make it blink while paused.
    blinkController = new BlinkController(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(animating ? View.VISIBLE : View.INVISIBLE);
          animating = !animating;
        }
      }
    });
    // Polls the player once per second: it sets the seek bar and current time, then posts itself
    // again only while the service reports playing, so pausing or stopping ends the loop. A null
    // service or seek bar (after onStop) also ends it.
    progressRunnable = new Runnable() {
      @Override
      public final void run() {
        if (audioService != null && seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    };
  }

  /**
   * Builds share text for one item. Example: title "Intro", artist "Reader", no album, year "1999"
   * gives "Intro (Reader, 1999)", followed by a space and the uri when the item has a shareable
   * uri. With no title the uri alone is used, and with no item an empty text; in all cases the
   * result is wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem audioitem) {
    String text = "";
    if (audioitem != null) {
      String title = audioitem.title;
      if (title != null && title.length() > 0) {
        String artist = audioitem.artist;
        String album = audioitem.album;
        String year = audioitem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesised part is added only when at least one of artist, album or year is
        // present, and the parts are joined with ", " in that order.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum)
              details += ", " + album;
            if (hasYear)
              details += ", " + year;
          } else
          if (hasAlbum) {
            details += album;
            if (hasYear)
              details += ", " + year;
          } else
          if (hasYear)
            details += year;
          title = details + ")";
        }
        if (audioitem.hasShareableUri())
          text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
        else
          text = title;
      } else {
        String uri = audioitem.uri;
        if (uri != null && uri.length() > 0)
          text = audioitem.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
   * milliseconds (callers pass 86400000, one day, or 0). The result comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the
   * playlist from resources.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.LOAD", null, this, Audio359285_PlaylistManager.class);
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359285_playlist.json");
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * actionType (1 ringtone, 2 notification, 3 alarm) also serves as the permission request code
   * that onRequestPermissionsResult switches on. Both stay in the pending fields until the flow
   * ends.
   */
  private void requestStoragePermission(int actionType, int trackIndex)
  {
    pendingPermissionType = actionType;
    pendingPermissionTrack = trackIndex;
    // Unless storage is granted, it must be asked for first.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale is due, the app's own dialog is shown first, and only its
      // OK button triggers the system request, using the pending type as the request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialoginterface, int which)
          {
            // Any button but the positive one, or cancelling, drops the pending request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio359285.this, new String[] {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingPermissionType);
                return;
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                return;
            }
          }
        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface)
          {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
        return;
      }
      // The system result arrives in onRequestPermissionsResult with actionType as request code,
      // so the pending fields must stay set until then.
      ActivityCompat.requestPermissions(this, new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, actionType);
      return;
    }
    // Permission is already held, so the ringtone is set at once; any type other than 1 to 3 does
    // nothing.
    switch (actionType)
    {
    case 1:
      setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Cleared after acting, so a later onActivityResult or permission result finds nothing
    // pending.
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Puts fetched stream info into the dialog fields and swaps the progress dialog for the info
   * dialog. The work is posted to handler, so callers on a task callback need not be on the UI
   * thread, and the task and pending item are cleared at once so a cancel does not act on a
   * finished fetch.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run()
        {
          String nl;
          String shoutcast;
          removeDialog(3);
          // The empty result is told apart by comparing identity with ShoutcastInfo.empty(). With
          // real info the title gets the stream description after a blank line, and the listener,
          // peak, maximum and bitrate lines form the station section; otherwise only the item
          // title is shown.
          if (info != null && info != ShoutcastInfo.empty()) {
            nl = System.getProperty("line.separator");
            if (info.getDescription().length() > 0)
              trackInfoTitle = item.title + nl + nl + info.getDescription();
            else
              trackInfoTitle = item.title;
            shoutcast = (new StringBuilder()).append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(nl).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(nl).append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(nl).append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(nl).append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked so their sections are hidden, and the scroll
          // position restarts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
  }

  /**
   * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
   * updates the indicator, stores the mode under "PLAYLIST_MODE" and shows the optional message.
   * Menu choices pass null and get no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shufflemode;
      if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    } else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shufflemode;
      // The service playlist is shuffled only when there is no local playlist or its order differs
      // from the local one, so a shared instance that the local call already shuffled is not
      // shuffled a second time.
      if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(shufflemode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shufflemode.name());
        // commit writes synchronously, so getShuffleModePref reads the new mode right after this
        // returns.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL resets the plain
   * shuffle drawable and tints it with the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shufflemode)
  {
    ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imagebutton != null)
    {
      int color;
      switch (shufflemode)
      {
        case SEQUENTIAL:
          imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imagebutton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
   * accent, and ALL_TRACKS the plain icon in the accent; the tint at the end of the switch is the
   * one that stays.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatmode)
  {
    ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageview != null)
    {
      int color;
      switch (repeatmode)
      {
      case OFF:
        imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageview.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default:
        imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service first so that playback in progress follows it, then to the local
   * playlist, the indicator and the "REPEAT_MODE" preference.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatmode);
    if (playlist != null)
      playlist.repeatMode = repeatmode;
    updateRepeatIcon(repeatmode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatmode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button code it receives; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
  {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
  }

  /**
   * The pause button shows only when playing and the service holds this playlist; otherwise
   * the play button shows.
   */
  private void updatePlayControls(boolean playing)
  {
    // The button views are looked up on first use and cached in their fields.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * Called with a cache entry's file name, which the cache service turns into a path; false
   * whenever the cache service is not bound or the name is null or empty.
   */
  private boolean isCachedFilePresent(String uri)
  {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * True for any non-null uri except the one remembered in lastBadHtml, that is, unless the last
   * fetch for this stream came back empty.
   */
  private boolean hasNewHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * On API 23 and later, setting a ringtone first needs the write-settings grant. OK opens the
   * system screen for this package with request code 50, and onActivityResult then carries on to
   * the storage step with the pending type and track; any other answer drops the request.
   */
  private void requestWriteSettingsPermission(int actionType, int trackIndex)
  {
    pendingPermissionType = actionType;
    pendingPermissionTrack = trackIndex;
    DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialoginterface, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zenvinia.quranpage30"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
            return;
        }
      }
    };
    DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialoginterface)
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), onclicklistener, oncancellistener);
  }

  // Hands the freshly loaded playlist to the service, keeping its current track when possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens unless the service is bound and a playlist was given; when the service holds
    // no playlist, the new one is handed over as it is.
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.sync();
        // When the service holds a different playlist from this activity's, it is only updated if
        // that playlist is the same as the new one (sameAs). Otherwise the method returns and
        // the service keeps its own playlist.
        if (!current.isEqualTo(playlist))
        {
          if (!current.sameAs(newPlaylist))
            return;
          // The service's current position is carried into the new playlist. The current
          // playlist's own index is used when its item there equals the service's current item;
          // otherwise the service's current item is looked up in the new list, first as an item
          // and then by uri. Example: the service plays a track found at index 3 of the new list,
          // so index 3 becomes current.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem audioitem = audioService.getCurrentItem();
            if (audioitem != null)
            {
              index = newPlaylist.indexOf(audioitem);
              if (index == -1)
                index = newPlaylist.indexOfUri(audioitem.uri);
            } else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist also takes over the service's playback state, so the row indicators and
        // play controls match the player.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Whenever the method gets this far the service switches to the new instance and its start
      // index is reset to 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are dropped; the single toast is created on first use.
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

  /**
   * accent is the accent color, or -1 to use a contrast color computed from the toolbar theme
   * background. The shuffle and repeat indicators get an inactive color derived from that
   * background and the accent; all other controls use the accent. With -1 and no toolbar theme,
   * the previous accent is kept.
   */
  private void applyToolbarTheme(int accent)
  {
    // Example: with -1 and a dark toolbar theme, the accent becomes the contrast color of that
    // background, and the inactive color is then derived from the same background and that accent.
    if (accent == -1)
    {
      int themeId = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        accent = ThemeAttrs.getContrastColor(ThemeAttrs.getThemeBackgroundColor(this, themeId));
        accentColor = accent;
      }
    } else
    {
      accentColor = accent;
    }
    // Without a toolbar theme the inactive color is simply the accent.
    inactiveColor = accentColor;
    int themeId = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      inactiveColor = ThemeAttrs.getDisabledColor(ThemeAttrs.getThemeBackgroundColor(this, themeId), accentColor);
    }
    ImageView imageview = (ImageView)findViewById(R.id.play);
    if (imageview != null)
      imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.pause);
    if (imageview != null)
      imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView textview = (TextView)findViewById(R.id.track_title);
    if (textview != null)
      textview.setTextColor(accentColor);
    textview = (TextView)findViewById(R.id.time_current);
    if (textview != null)
      textview.setTextColor(accentColor);
    imageview = (ImageView)findViewById(R.id.prev);
    if (imageview != null)
      imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.next);
    if (imageview != null)
      imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageview != null)
      imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageview != null)
      imageview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    textview = (TextView)findViewById(R.id.time_total);
    if (textview != null)
      textview.setTextColor(accentColor);
  }

  /**
   * ringtoneType is a RingtoneManager type: ringtone, notification or alarm. The checks run in
   * order and each failure shows a toast: storage mounted, playlist present, valid index, not a
   * live stream, and telephony for ringtones.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    // Each check returns early with a long toast, so at most one message is shown per call.
    AudioItem audioitem;
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist.isValidIndex(trackIndex))
      audioitem = playlist.getItem(trackIndex);
    else
      audioitem = null;
    if (audioitem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioitem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only the ringtone type needs telephony; notification and alarm sounds are allowed on devices
    // without a phone.
    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The work runs in SetRingtoneService, which gets the item, the playlist folder and the
    // ringtone type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_ITEM", audioitem);
    intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * The index is a position in both the playlist and the adapter. Playback only starts when the
   * adapter has an item there and the service is connected.
   */
  private void playTrack(int index)
  {
    // The playlist cursor moves even when playback cannot start, so the list reflects the choice.
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem audioitem;
    if (adapter != null)
      audioitem = adapter.getItem(index);
    else
      audioitem = null;
    if (audioitem != null && audioService != null)
    {
      // The service gets this playlist before the play intent, so the TRACK_INDEX extra refers to
      // this list; autoplay is turned off because the intent itself starts the track.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling the cached title view makes updatePlayerUi look it up again and copy the service's
      // now-playing text, since it only sets the title when that field is null.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        // The play intent is reused as the bind intent. The UI is
        // refreshed in onServiceConnected once the bind completes.
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types used by this activity map to names; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Also records the text in statusText, which is saved across recreation and compared against the
   * no_track string elsewhere.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Registers a new playlist with the same key, load mode, modes and id as the one onCreate builds
   * as the manager's current playlist, no tracks being added to it here, then asks the manager to
   * expand it from the four resource arrays and save it to the playlist file. The outcome comes as
   * a PLAYLIST_EXPANDED or ERROR broadcast, which hides the progress shown here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359285_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
    playlistbuilder.key = "Audio359285/playlist_827162_698072_359285";
    playlistbuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistbuilder.shuffleMode = getShuffleModePref();
    playlistbuilder.repeatMode = getRepeatModePref();
    playlistbuilder.id = getClass().getName();
    Audio359285_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359285_track_files);
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359285_track_titles);
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359285_track_descriptions);
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359285_track_types);
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359285_playlist.json");
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshProgress();
  }

  /**
   * The adapter is created on the first call and only given the new playlist afterwards, and the
   * list scrolls back to the row saved under "listIndex" by savePlaybackState.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359285));
    } else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null)
    {
      // Playback starts only when the service is stopped, or paused on a different playlist.
      // Example: paused on another playlist gives same false, so the track starts; paused on this
      // playlist leaves the player alone. The auto-play track is consumed in either case.
      if (autoPlayTrack >= 0)
      {
        boolean same = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else
      {
        // Without a pending refresh the method returns here and leaves refreshPending as it was.
        if (!refreshPending)
          return;
        boolean same = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same)
          playTrack(0);
      }
      refreshPending = false;
    }
  }

  /**
   * Shuffle and repeat modes live in this named file, while list position and playback state go to
   * the activity's own getPreferences store.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.zenvinia.quranpage30.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for a
   * stored name that is not a constant. The fallback to the playlist or service mode is used only
   * when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatModePref()
  {
    SharedPreferences sharedpreferences = getPrefs();
    Playlist.RepeatMode repeatmode;
    if (sharedpreferences != null)
      repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      repeatmode = null;
    if (repeatmode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      repeatmode = Playlist.RepeatMode.OFF;
    }
    return repeatmode;
  }

  /**
   * Same lookup as getRepeatModePref for the shuffle mode under "PLAYLIST_MODE", defaulting to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleModePref()
  {
    SharedPreferences sharedpreferences = getPrefs();
    Playlist.ShuffleMode shufflemode;
    if (sharedpreferences != null)
      shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      shufflemode = null;
    if (shufflemode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shufflemode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * playback state and current index; nothing is written while the layout manager is null.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedpreferences != null)
      {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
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
   * True only when both are present and the service's playlist is sameAs this one; the play
   * controls, the seek bar and the service receiver all depend on it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no separate grant to write system settings, so it counts as held.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A device whose telephony manager is null is treated as a phone; only PHONE_TYPE_NONE counts as
   * no telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise progressRunning is set
   * so that onCreateOptionsMenu applies it once the menu is built.
   */
  private void updateRefreshProgress()
  {
    boolean waitingForMenuItem;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      waitingForMenuItem = false;
    } else
    {
      waitingForMenuItem = true;
    }
    progressRunning = waitingForMenuItem;
  }

  /**
   * Collapsing the action view and clearing progressRunning also cancels a deferred request.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressRunning = false;
  }

  /**
   * The seek bar is enabled only when the service is playing this playlist. Duration, position and
   * times are read only once the player is prepared, and the polling runnable is started only
   * while playing; -1 from the service shows as "0:00".
   */
  private void updatePlayerUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int millis = audioService.getPosition();
          String text;
          if (millis != -1)
          {
            seekBar.setProgress(millis);
            text = TimeFormatter.format(millis);
          } else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          millis = audioService.getDuration();
          if (millis != -1)
            text = TimeFormatter.format(millis);
          else
            text = "0:00";
          setTotalTimeText(text);
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        } else
        {
          seekBar.setProgress(0);
        }
        // The listener is set again on each call. Only user drags count: the service seeks only
        // while it holds this playlist, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekbar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekbar)
          {
          }
        });
        updatePlayControls(audioService.isPlaying());
      } else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager reads the playlist to save from its static current slot, so the slot is set before
   * the save intent is sent; the PLAYLIST_SAVED reply needs no action.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.zenvinia.quranpage30.Audio359285.PlaylistManager.action.SAVE", null, this, Audio359285_PlaylistManager.class);
    intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359285_playlist.json");
    Audio359285_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position >= 0)
    {
      playTrack(position);
      Audio359285.getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Adds options for a row only when position is a valid index. The track index becomes the item
   * id, and the group id selects the action in onContextItemSelected: 1 ringtone, 2 notification,
   * 3 alarm, 4 share, 6 info.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
  {
    // The item id of every added entry is the row position, which onContextItemSelected uses as
    // the track index.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioitem = playlist.getItem(position);
      if (audioitem != null)
      {
        contextmenu.setHeaderTitle(audioitem.title);
        contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else
      {
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, which matches the check in setRingtone.
      if (ringtoneEnabled && hasTelephony())
        contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio359285_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Activity class names that count as parents, read from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Reachability of the parent is decided by the shared checker for the "material" style.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Request code 50 comes only from the write-settings screen. Its result code is not used; the
    // grant is checked again directly, and when it is now held the pending request moves on to the
    // storage step, otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
          requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
      } else
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands this playlist to the service and starts it at the playlist's current index, or
      // 0 without a playlist; pause and stop are only sent while the service is bound.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
          startService(intent);
          Audio359285.getEventName();
          getActivityTitleForAnalytics();
        }
      } else
      if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else
      if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else
      if (id == R.id.prev)
      {
        // When the service is not playing this playlist, previous and next only move the local
        // cursor and redraw the rows; nothing starts playing.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else
        if (playlist != null)
        {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else
      if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else
        if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else
      if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles on the stored preference rather than the playlist field, so the icon,
        // the menu and the button agree.
        if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else
      if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode repeatmode = getRepeatModePref();
        switch (repeatmode)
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

        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuitem)
  {
    // The item id is the track index set by onCreateItemContextMenu; items with id -1 belong to
    // other menus and go to the superclass.
    int trackIndex = menuitem.getItemId();
    if (trackIndex == -1)
      return super.onContextItemSelected(menuitem);
    int groupId = menuitem.getGroupId();
    // Track info only records the item and shows progress dialog 3; onPrepareDialog for that
    // dialog starts the fetch that belongs to it.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem != null)
        {
          audioitem.type.isLiveStream();
          pendingTrackItem = audioitem;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    switch (groupId)
    {
    // Groups 1 to 3 run the ringtone chain: the write-settings grant when needed, then storage
    // permission, then setRingtone with the matching type.
    case 1:
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
          requestStoragePermission(1, trackIndex);
        else
          requestWriteSettingsPermission(1, trackIndex);
        return true;
      }
      break;

    case 2:
      if (notificationEnabled)
      {
        if (canWriteSettings())
          requestStoragePermission(2, trackIndex);
        else
          requestWriteSettingsPermission(2, trackIndex);
        return true;
      }
      break;

    case 3:
      if (alarmEnabled)
      {
        if (canWriteSettings())
          requestStoragePermission(3, trackIndex);
        else
          requestWriteSettingsPermission(3, trackIndex);
        return true;
      }
      break;

    // Sharing sends a plain-text SEND intent with describeTrack's text, or with the listening_to
    // string and the app name when that text is empty.
    case 4:
      if (shareEnabled)
      {
        if (playlist != null)
        {
          AudioItem audioitem = playlist.getItem(trackIndex);
          if (audioitem != null)
          {
            String text = describeTrack(audioitem);
            String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appIconId)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          } else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;

    // Download-and-play for cacheable, non-live items. A pending intent that plays this track
    // through AudioService, with the playlist id, the manager's action prefix, the title and a
    // pending load intent for the playlist file, is handed over as the autoplay intent. The bound
    // cache service is called directly, or else a DOWNLOAD intent is sent.
    case 11:
      if (playlist != null)
      {
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
        {
          // Each pending intent gets its own request code from NotificationIds, so the play intent
          // and the load intent are kept apart.
          int requestCode = NotificationIds.nextId();
          Playlist currentPlaylist = playlist;
          String title = audioitem.title;
          Intent playIntent = new Intent("com.zenvinia.quranpage30.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_MANAGER_PREFIX", Audio359285_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.zenvinia.quranpage30.extra.TITLE", title);
          Intent loadIntent = Audio359285_PlaylistManager.createLoadIntent(this, "Audio359285_playlist.json");
          playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioitem.uri, false, true, service);
            } else
            {
              Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioitem.uri);
              downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            Audio359285.getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;

    // Queues a download without playing: directly through the bound cache service, or through a
    // DOWNLOAD intent with autoplay off.
    case 12:
      if (playlist != null)
      {
        AudioItem downloadItem = playlist.getItem(trackIndex);
        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
        {
          if (audioCacheService != null)
          {
            audioCacheService.enqueueDownload(downloadItem.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", downloadItem.uri);
          downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;

    // Cancelling needs the bound cache service; there is no intent fallback.
    case 13:
      if (playlist != null && audioCacheService != null)
      {
        AudioItem cancelItem = playlist.getItem(trackIndex);
        if (cancelItem != null)
        {
          audioCacheService.cancelDownload(cancelItem.uri);
          return true;
        }
      }
      break;

    // Groups 14 and 15 both play the track from its row.
    case 14:
    case 15:
      playTrack(trackIndex);
      Audio359285.getEventName();
      getActivityTitleForAnalytics();
      return true;

    case 16:
      // Pause and stop (groups 16 and 17) act only when the service holds this playlist and the
      // track is its current track.
      if (audioService != null && playlist != null
          && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;

    case 17:
      if (audioService != null && playlist != null
          && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
      {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;

    case 18:
      if (audioService != null && playlist != null)
      {
        boolean changed = false;
        // Rewinds to 0. The live player is only seeked when the track is the current one, and the
        // cached position is reset whenever the cache service is bound.
        if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
          changed = true;
        } else
        if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
          changed = true;
        }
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

    // Deletes the cached file of the track, directly through the cache service or through a DELETE
    // intent when it is not bound.
    case 19:
      if (playlist != null)
      {
        AudioItem deleteItem = playlist.getItem(trackIndex);
        if (deleteItem != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCached(deleteItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", deleteItem.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;

    default:
      return super.onContextItemSelected(menuitem);
    }
    // A known group whose conditions fail breaks out of the switch and still returns true, so the
    // event is consumed and never reaches the superclass.
    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    // The base onCreate runs first, which is expected to call setContentView, so the views looked
    // up below already exist.
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio359285_activity_title);
    ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
    if (viewstub != null)
    {
      viewstub.setLayoutResource(R.layout.music_controls);
      viewstub.setInflatedId(View.NO_ID);
      // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
      // hidden.
      if (viewstub.inflate() == null)
      {
        viewstub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
    if (imagebutton != null)
      imagebutton.setOnClickListener(this);
    imagebutton = (ImageButton)findViewById(R.id.next);
    if (imagebutton != null)
      imagebutton.setOnClickListener(this);
    imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imagebutton != null)
      imagebutton.setOnClickListener(this);
    imagebutton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imagebutton != null)
      imagebutton.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets the list skip relayout when the adapter's contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appIconId == -1)
      appIconId = AppNameResolver.getAppNameResId(this);
    boolean fetchPending = false;
    if (bundle != null)
    {
      // Restores the info dialog state and the refresh flags; a restored pending item means an
      // info fetch was under way.
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        fetchPending = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // The auto-play track is taken only on a fresh launch, so recreating the activity does not
      // start the track again.
      autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // When the manager is not already loading, an expandable playlist is loaded from its file (max
    // age 0 while an info dialog is being restored, else one day); otherwise the playlist is built
    // from the resource arrays and shown at once. While a load is in progress the activity waits
    // for its broadcast.
    if (!Audio359285_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio359285_track_types, R.array.Audio359285_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAge;
        if (showingTrackInfo || fetchPending)
          maxAge = 0L;
        else
          maxAge = 86400000L;
        loadPlaylist(maxAge);
      } else
      {
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.key = "Audio359285/playlist_827162_698072_359285";
        playlistbuilder = playlistbuilder.withTracks(this, R.array.Audio359285_track_files, R.array.Audio359285_track_titles,
            R.array.Audio359285_track_descriptions, R.array.Audio359285_track_types);
        playlistbuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleModePref();
        playlistbuilder.repeatMode = getRepeatModePref();
        playlistbuilder.id = getClass().getName();
        playlist = playlistbuilder.build();
        refreshPlaylistView();
      }
    } else
    {
      // A recreated activity keeps its saved expandable flags; only a fresh launch computes them
      // again, and progress is shown if the manager is still expanding.
      if (bundle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio359285_track_types, R.array.Audio359285_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio359285_PlaylistManager.isExpanding(this))
        updateRefreshProgress();
    }
    // The volume keys adjust media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
    // Passing -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies one.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 is the track-info dialog, whose OK and cancel clear showingTrackInfo; dialog 3 is
    // the indeterminate progress shown during a fetch, whose cancel stops the task and removes the
    // dialog so it is created fresh next time.
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return (new android.support.v7.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialoginterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialoginterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressdialog = new ProgressDialog(this);
      progressdialog.setMessage(getString(R.string.getting_track_info));
      progressdialog.setIndeterminate(true);
      progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialoginterface)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return progressdialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is visible the share item is pinned to the toolbar with its icon; otherwise it
    // is removed from the menu.
    if (shareMenuVisible)
    {
      MenuItem menuitem = menu.findItem(R.id.share);
      if (menuitem != null)
      {
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuitem != null)
        {
          menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
    {
      menu.removeItem(R.id.share);
    }
    // Keeping refresh also applies any progress that was requested before the menu existed.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning)
        updateRefreshProgress();
    } else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuinflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The running fetch is cancelled and the service reference dropped so no late callback uses
    // them.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem)
  {
    boolean handled;
    switch (menuitem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    // Refresh saves the list position first, then expands the playlist again from resources.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      Audio359285.getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    // The three repeat choices need a playlist and are left to the superclass when there is none.
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;

    case R.id.share:
    {
      String shareText = "";
      // Share text comes from the prepared service's now-playing text, unless it is the no_track
      // string, plus a shareable uri; otherwise from the playlist's current item through
      // describeTrack; if still empty, from the app name.
      if (audioService != null && audioService.isPrepared())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          shareText = getString(R.string.listening_to, nowPlaying);
        AudioItem audioitem = audioService.getCurrentItem();
        if (audioitem != null && audioitem.hasShareableUri())
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + audioitem.uri;
        }
      } else
      if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        shareText = describeTrack(playlist.getCurrentItem());
      }
      String text = shareText.length() == 0
          ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appIconId)) : shareText;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      startActivity(intent);
      handled = true;
      break;
    }

    // The shuffle choices are applied but reported as unhandled, so the superclass also receives
    // them.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;

    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;

    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(menuitem);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list position and playback state are saved on every pause.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields each time it is shown; each section is shown
    // only when its text is non-empty.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textview != null)
        {
          textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textview != null)
          {
            textview.setText(trackInfoArtist);
            textview.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textview != null)
            textview.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textview = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textview != null)
          {
            textview.setText(trackInfoAlbum);
            textview.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textview != null)
            textview.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textview = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textview != null)
          {
            textview.setText(trackInfoYear);
            textview.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textview != null)
            textview.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textview != null)
          {
            textview.setText(trackInfoShoutcast);
            textview.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textview != null)
            textview.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textview = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textview != null)
          {
            textview.setText(trackInfoDescription);
            textview.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description has been laid out, and the
            // method returns because description is the last section.
            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
              scrollview.post(new Runnable() {
                @Override
                public final void run()
                {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }
              });
            return;
          }
        } else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textview != null)
            textview.setVisibility(View.GONE);
        }
      }
    } else
    if (id == 3)
    {
      // Dialog 3 starts the fetch for pendingTrackItem. Live streams use StreamMetadataTask unless
      // hasNewHtml rules the uri out, in which case the empty info is shown at once; asset items
      // read metadata from the packaged file; all others fetch over the network.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasNewHtml(item.uri))
          {
            pendingTrackItem = item;
            StreamMetadataTask streamTask = new StreamMetadataTask(new MetadataTaskListener() {
              @Override
              public final void onResult(ShoutcastInfo info)
              {
                trackInfoTask = null;
                // An empty result is remembered, so opening info again for the same stream skips
                // the fetch.
                if (info == ShoutcastInfo.empty())
                  lastBadHtml = item.uri;
                showTrackInfo(item, info);
              }
            });
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {
              item.uri
            });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingTrackItem = item;
        // Asset and network results go to this callback object, which receives the activity and
        // the item.
        TrackInfoListener callback = new Audio359285_MetadataCallback(this, item);
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(callback);
          trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path joins the playlist folder and the uri. Example: folder "audio" and
            // uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] {
              getAssets().openFd(path)
            });
            return;
          } catch (IOException ioexception)
          {
            // When the asset cannot be opened, the fetch state is cleared and an error runnable
            // for the item is posted to the handler.
            ioexception.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
              handler.post(new Audio359285_AssetErrorRunnable(this, item));
            return;
          }
        }
        NetworkMetadataTask networkTask = new NetworkMetadataTask(callback);
        trackInfoTask = networkTask;
        networkTask.execute(new String[] {
          item.uri
        });
        return;
      }
      // With no item to fetch, the progress dialog is removed and a toast shown on a later
      // handler message.
      if (handler != null)
        handler.post(new Audio359285_NoTrackRunnable(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The radio items are checked from the stored preferences every time the menu opens, so they
    // follow changes made with the indicator buttons.
    MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
    if (menuitem != null)
    {
      SubMenu shuffleMenu = menuitem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checked = shuffleMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null)
          checked.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatmode = getRepeatModePref();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatmode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;

        default:
          break;
        }
        MenuItem checked = repeatMenu.findItem(checkedId);
        if (checked != null)
          checked.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the action types from requestStoragePermission. An empty results
   * array counts as refused, and the pending fields are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The track comes from pendingPermissionTrack, which requestStoragePermission set before the
    // request.
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed on restart: status EXPANDED leads to a new
    // expansion, SAVED to a load with a one-day max age, and any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playliststatus = Audio359285_PlaylistManager.readStatus(this);
      if (playliststatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (playliststatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      // The scroll offset is read from the live dialog view, so the restored dialog opens where
      // the user left it.
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    // The base onStart runs first; the player type is read again in case it changed while stopped.
    super.onStart();
    streamingMode = PodcastPreferences.getPlayerType(this);
    // The audio service is bound at most once per start cycle; the cache service is bound on every
    // start because onStop always unbinds it.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.zenvinia.quranpage30.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.zenvinia.quranpage30.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and sets the field back to null.
    if (audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.zenvinia.quranpage30.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.zenvinia.quranpage30.broadcast.ERROR");
      playerFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.zenvinia.quranpage30.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
    }
    // The service is usually not connected yet, so this mostly disables the seek bar until
    // onServiceConnected calls it again.
    updatePlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving it.
    if (playlistExpandable && !Audio359285_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The sync task is cancelled before the cache service is unbound, so its loop stops early.
    unbindService(cacheServiceConnection);
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next start look them up again and stops progressRunnable
    // from posting.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * backgroundColor is a toolbar background color, or -1 for none. accent is passed on as the
   * accent color, where -1 means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int accent)
  {
    // The controls bar is painted only for a real color; the accent is applied either way.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearlayout != null)
        linearlayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(accent);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Layout used for the whole activity.
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.zenvinia.quranpage30.SetRingtoneService.ERROR".equals(action);
      }
    }

  }


  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the activity's, takes
   * the stored modes, is synced to the service and shown, and a failed load falls back to
   * expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean handToService = true;
        // Worked out before the playlist is replaced: the playlist is handed to the service only
        // when the service is bound and either holds no playlist or holds one that is sameAs the
        // old local playlist.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))
          handToService = false;
        Playlist.RepeatMode repeatmode = getRepeatModePref();
        Playlist.ShuffleMode shufflemode = getShuffleModePref();
        Playlist loaded = Audio359285_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatmode;
          playlist.shuffleMode = shufflemode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleModePref());
          updateRepeatIcon(getRepeatModePref());
          // A freshly loaded playlist is saved straight away, so the file holds it with the modes
          // applied here.
          savePlaylist();
          if (handToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlayerUi();
          // The blink resumes if the service was paused on this playlist.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null)
            blinkController.start();
        }
        return;
      }
      if ("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean handToService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))
          handToService = false;
        Playlist.RepeatMode repeatmode = getRepeatModePref();
        Playlist.ShuffleMode shufflemode = getShuffleModePref();
        Playlist expanded = Audio359285_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatmode;
          playlist.shuffleMode = shufflemode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleModePref());
          updateRepeatIcon(getRepeatModePref());
          if (handToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh progress is hidden even when the manager returned no playlist.
        hideRefreshProgress();
        return;
      }
      if (!"com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zenvinia.quranpage30.Audio359285.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.zenvinia.quranpage30.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for an unknown status name; only
          // ERROR_EXPANDING leads to any action.
          PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
          switch (playliststatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            hideRefreshProgress();
            return;

          default:
            return;
          }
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


  /**
   * Applies player broadcasts to the controls. Every broadcast is ignored unless the service is
   * playing this activity's playlist, so another playlist's activity does not change these views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.zenvinia.quranpage30.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.zenvinia.quranpage30.extra.STATE");
        intent.getIntExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or not a PlaybackState name. Preparing
        // resets time and seek bar and shows pause; Stopped resets them and shows play; Playing
        // refreshes the whole UI; Paused shows play and starts the blink.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayControls(true);
          if (blinkController != null && currentTimeView != null)
          {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;

        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          updatePlayControls(false);
          if (blinkController != null && currentTimeView != null)
          {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          // On stop the title is blanked unless it already shows the no_track string.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;

        case Playing:
          updatePlayerUi();
          updatePlayControls(true);
          if (blinkController != null && currentTimeView != null)
          {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;

        case Paused:
          updatePlayControls(false);
          if (blinkController != null)
            blinkController.start();
          break;

        default:
          break;
        }
        // Rows are redrawn after any state change so their indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position extra defaults to 0 when missing.
          int position = intent.getIntExtra("com.zenvinia.quranpage30.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.zenvinia.quranpage30.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a non-empty text is blanked while the player
        // is stopped, unless the title currently shows no_track.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            text = "";
        } else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.zenvinia.quranpage30.broadcast.TRACK_CHANGED".equals(action) && "com.zenvinia.quranpage30.broadcast.ERROR".equals(action))
      {
        // Player errors replace the track title with the error message.
        String error = intent.getStringExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE");
        if (error != null)
          setTrackTitle(error);
      }
    }

  }


  // Reconciles the cache entries of the playlist with the files on disk and the playback state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; the background loop reads the playlist and both
     * services through it.
     */
    Audio359285 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Nothing is reconciled while the playlist or the cache service is missing, and the result
      // is then false.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean storageReady = ConnectionUtils.isStorageAvailable();
        boolean online = ConnectionUtils.isNetworkAvailable();
        // With the player bound, the loop checks cached files and also aligns playing states;
        // without it, only the downloaded flags are checked.
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist the empty item stands in for its current one;
          // isCurrent is only used together with samePlaylist, so it has no effect then.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          // The loop stops early when the task is cancelled, as onStop does.
          for (int k = 0; k < size && !isCancelled(); k++)
          {
            AudioItem audioitem = activity.playlist.getItem(k);
            if (audioitem != null)
            {
              String uri = audioitem.uri;
              boolean isCurrent = audioitem.matches(currentItem);
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                // A flag saying downloaded is cleared when storage is unavailable or the file is
                // gone; an entry in state DOWNLOADED without the flag gets it when the file is
                // present, or is reset to NONE.
                if (cacheitem.downloaded)
                {
                  if (!(storageReady && activity.isCachedFilePresent(cacheitem.fileName)))
                  {
                    activity.audioCacheService.setFlag(uri, false);
                    changed = true;
                  }
                } else
                if (cacheitem.state == CacheItem.CacheItemState.DOWNLOADED)
                {
                  if (storageReady && activity.isCachedFilePresent(cacheitem.fileName))
                    activity.audioCacheService.setFlag(uri, true);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                  changed = true;
                }
                CacheItem.CacheItemState state = cacheitem.state;
                // Queued entries are queued again only while online and only for cacheable,
                // non-live items; PLAYING or STREAMING entries that are not the service's current
                // track are set to STOPPED.
                if (online && state == CacheItem.CacheItemState.QUEUED)
                {
                  if (audioitem.isCacheable() && !audioitem.type.isLiveStream())
                    activity.audioCacheService.enqueueDownload(audioitem.uri);
                } else
                if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets the state that matches the player: STREAMING or
              // PLAYING while playing, PAUSED while paused.
              if (samePlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheItemState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheItemState.STREAMING;
                  } else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheItemState.PLAYING;
                  }
                } else
                {
                  // Any other player state leaves the entry unchanged and skips to the next item.
                  if (!activity.audioService.isPaused())
                    continue;
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheItemState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        } else
        {
          // Without the player, only the downloaded flag is checked against the files.
          int size = activity.playlist.size();
          changed = false;
          for (int k = 0; k < size && !isCancelled(); k++)
          {
            AudioItem audioitem = activity.playlist.getItem(k);
            if (audioitem != null)
            {
              String uri = audioitem.uri;
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                if (cacheitem.downloaded)
                {
                  if (storageReady && activity.isCachedFilePresent(cacheitem.fileName))
                    continue;
                  activity.audioCacheService.setFlag(uri, false);
                } else
                {
                  if (cacheitem.state != CacheItem.CacheItemState.DOWNLOADED)
                    continue;
                  if (storageReady && activity.isCachedFilePresent(cacheitem.fileName))
                    activity.audioCacheService.setFlag(uri, true);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else
      if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // The result says whether any entry changed, which decides the redraw in onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      // The list is redrawn only once, after the loop, and only when something changed and the
      // task was not cancelled.
      Boolean changed = (Boolean)obj;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }


}
