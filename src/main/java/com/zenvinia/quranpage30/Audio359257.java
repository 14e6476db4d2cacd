/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of each track. On creation the playlist is
 * either built at once from resource arrays or requested from the Audio359257_PlaylistManager
 * service, which answers by local broadcast to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop undoes all of that, so audioService,
 * audioCacheService and the receivers are only usable between those two callbacks. Buttons, menus
 * and the per-track context menu send action intents to the audio service, and
 * AudioServiceReceiver mirrors the service's state back into the seek bar, title and play/pause
 * buttons. Shuffle and repeat modes are kept in shared preferences and pushed into both the local
 * and the service playlist.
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
 * Serves as its own click listener for the transport buttons and as the adapter's item and
 * context-menu listener, so a tap on a row arrives in onItemClick and a long press arrives in
 * onCreateItemContextMenu.
 */
public class Audio359257 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentReachabilityChecker reachabilityHelper =
			new AndromoActivity.ParentReachabilityChecker();

	private boolean resumeFlag;
	
	/**
	 * The list shown in the RecyclerView; after the service connects it may be replaced by the
	 * service's own instance when both hold the same list, so that current index and state are
	 * shared.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingPlaylistTask;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppNameResolver and the share actions
	 * use it for fallback text when a track yields no text.
	 */
	int defaultStationId = -1;
	private String statusText;
	
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync
	 * pass is kept alive per start.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBinding is set while a bindService call is pending, so onStart does not bind a second
	 * time before onServiceConnected; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheServiceBound;

	/**
	 * Ringtone request parked while permissions are asked for: the code is 1, 2 or 3 (ringtone,
	 * notification, alarm) and -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True while the track info dialog is open; it is saved across recreation, and while it is
	 * true onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Track whose info is being fetched; it is saved in the bundle, and its presence on restore
	 * tells onCreate that a lookup was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask pendingInfoTask;
	/**
	 * Stream URL for which isNewHtml reports false, so no metadata request is made for it; it is
	 * declared volatile so a write on any thread is seen by the others.
	 */
	volatile String lastBadHtml;
	
	private android.widget.Toast toast = null;
	
	/**
	 * Defaults to a translucent white until applyThemeColors reads the toolbar theme's text color;
	 * accentColor starts the same and is then set from the secondary text color.
	 */
	private int lightTextColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Whether the playlist comes from the playlist manager rather than from fixed resources; it
	 * decides whether onRestart reloads, whether onStop saves and whether a refresh menu item is
	 * offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when track 0 should start once both the playlist and the service are present; it is
	 * cleared by whichever of onServiceConnected or refreshPlaylistAdapter acts on it first.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Blink phase for the current-time label; each blinkTask tick shows or hides the label and
	 * then flips this flag.
	 */
	private boolean titleVisible = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index to start at once, taken from the launching intent only on first creation; -1
	 * means none, and it is reset to -1 as soon as it has been acted on.
	 */
	private int autoPlayTrack = -1;

	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
	 */
	private boolean refreshProgressStarted;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only holds a reference to the service, so the service object is fetched
			// through serviceReference before any call is made on it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist tempList = audioService.getPlaylist();
				// A service with no playlist simply gets this one, with autoplay off; a service
				// already holding the same list is kept, and this activity switches to the
				// service's instance so both share one index and state.
				if (tempList == null || tempList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.sameAs(tempList)) {
					// From here on the local and service playlists are one object, so moving the
					// current index through either is seen by both.
					playlist = tempList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(tempList);
				}
				// An explicit track from the intent wins over the generic autoplay of track 0;
				// both flags are cleared so the start happens only once per bind.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed after binding because getShuffleMode and getRepeatMode may
			// fall back to the service's modes when no preference value is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Binding to the cache service opens its data file, loads the per-activity cache file if it is
	 * missing, and starts a CacheSyncTask, so the sync runs once every time the activity starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The file switch comes before loadIfMissing so that the per-activity data is loaded
			// into the newly selected file.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Audio359257_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Drops any pending playlist task tied to the lost cache service.
			pendingPlaylistTask = null;
		}
	};
	
	private AudioCacheService audioCacheService;
	
	/**
	 * Blinking shows the paused state: each tick alternately hides and shows the current-time
	 * label, and stopBlinking forces the label back to visible.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) return;
			currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
			titleVisible = !titleVisible;
		}
	});

	/**
	 * Polls the service once a second while it plays and reschedules itself only while isPlaying()
	 * is true, so polling stops by itself on pause or stop; refreshSeekBar posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) return;
			int position = audioService.getPosition();
			// A position of -1 means the service has none, and the label then shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	// These are the Contextual Menu item ID's
	private static final int CTX_MENU_RINGTONE = 1;
	/**
	 * These values are used as menu group ids: onCreateItemContextMenu passes the track position
	 * as the item id, and onContextItemSelected switches on getGroupId to find the action.
	 */
	private static final int CTX_MENU_NOTIFICATION_SOUND = 2;
	private static final int CTX_MENU_ALARM_SOUND = 3; 
	private static final int CTX_MENU_SHARE = 4;
	private static final int CTX_MENU_TRACK_INFO = 6;
	private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_MENU_DOWNLOAD = 12;
	private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_PLAY = 14;
	private static final int CTX_MENU_OPEN = 15;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_RESTART = 18;
	private static final int CTX_MENU_DELETE = 19;

	// Dialog IDs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio359257_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	/**
	 * Builds the controls and list, restores saved dialog and refresh state, and then either
	 * builds the playlist at once or leaves it to the playlist manager, whose broadcast arrives
	 * after onStart has registered the receiver.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio359257_activity_title);

		// Make sure there is a layout defined for the primary audio controls
		// before doing a findViewById.
		ViewStub view = (ViewStub) findViewById(R.id.music_controls);
		// The controls live in a ViewStub; NO_ID lets the inflated layout keep its own root id,
		// and a failed inflate hides the stub.
		if (view != null) {
			view.setLayoutResource(R.layout.music_controls);
			view.setInflatedId(View.NO_ID);
			if (view.inflate() == null) {
				view.setVisibility(View.GONE);
			}			
		}
		
		// Get a reference to the play button, if any.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Get a reference to the pause button, if any.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler; there is no null check here, and later code uses
		// recyclerView without one as well.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The field starts at -1, so the lookup runs on the first onCreate of each instance.
		if (defaultStationId == -1) {
			defaultStationId = AppNameResolver.getAppNameResId(this);
		}

		// Becomes true when a track-info lookup was in progress at save time; it then requests a
		// fresh playlist load with maximum age 0.
		boolean orientationChanged = false;

		// Retrieve the state we saved the last time we were destroyed.
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				orientationChanged = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressStarted = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Read only when savedState is null, so recreating the activity after a rotation does
			// not start the requested track a second time.
			autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		
		// When the manager is already loading or expanding, no new request is sent; its result
		// will still arrive through PlaylistManagerReceiver once onStart registers it.
		if (!Audio359257_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio359257_track_types,
					R.array.Audio359257_track_files);
			// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
			// the receiver call expandPlaylist; 86400000 ms is 24 hours.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load with no maximum age while track info is shown or pending.
				loadPlaylist((showingTrackInfo || orientationChanged) ? 0 : 86400000L);
			}
			else {
				// A non-expandable list is built at once from the file, title, description and
				// type arrays, and the persisted shuffle and repeat modes are applied before it
				// reaches the adapter.
				Playlist.PlaylistBuilder p1 = new Playlist.PlaylistBuilder(this);
				p1.key = "Audio359257/playlist_827162_698072_359257";
				Playlist.PlaylistBuilder p2 = p1.withTracks(this,
						R.array.Audio359257_track_files,
						R.array.Audio359257_track_titles,
						R.array.Audio359257_track_descriptions,
						R.array.Audio359257_track_types);
				p2.loadMode = Playlist.LoadMode.AUTOMATIC;
				p2.shuffleMode = getShuffleMode();
				p2.repeatMode = getRepeatMode();
				p2.id = getClass().getName();
				playlist = p2.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// The expandable flag is read from resources only on first creation; after recreation
			// it comes from the saved bundle.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio359257_track_types,
						R.array.Audio359257_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The progress request is only recorded at this point, because the refresh menu item
			// does not exist yet.
			if (Audio359257_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
				
		// Try to get the media volume to be the one used by the media controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the banner (if any) for this activity.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Passing -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Tints the controls: lightTextColor goes to buttons and labels and accentColor to the shuffle
	 * and repeat indicators. Opaque white (0xFFFFFFFF) is -1 as an int, so passing it also takes
	 * the theme lookup path.
	 */
	private void applyThemeColors(int textColor) {

		// With no toolbar theme (resource id 0), lightTextColor keeps its previous value.
		if (textColor == -1) {
			int toolbarTheme = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
				lightTextColor = textColor;
			}
		}
		else {
			lightTextColor = textColor;
		}
		
		// The accent falls back to the main text color and is replaced by the theme's secondary
		// text color when a toolbar theme exists.
		accentColor = lightTextColor;
		int toolbarTheme = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme),
					lightTextColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(lightTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(lightTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(lightTextColor);
		}
		
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(lightTextColor);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(lightTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(lightTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Indicators start with the accent tint; updateShuffleIndicator and updateRepeatIndicator
		// later switch them to lightTextColor when a mode is on.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(lightTextColor);
		}
	}
	
	/**
	 * Shuffle and repeat modes are stored in this named preferences file, so they apply across
	 * launches; the list scroll position goes to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {		
		return getSharedPreferences("com.zenvinia.quranpage30.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws if the stored string is
	 * not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// mode is null only when no preferences object was returned; the fallback order is then
		// the local playlist, the service, and SEQUENTIAL.
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Same scheme as getShuffleMode, with OFF as the stored default and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			return Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	// Hands the loaded playlist to the service, keeping the current track
	// position if the service is playing the same list.
	private void adoptPlaylist(Playlist loadedPlaylist) {
		// Called once a loaded list has become the local playlist; without a service or a list
		// there is nothing to hand over.
		if (audioService == null || loadedPlaylist == null) return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.sync();
			// When the service holds a list that is neither this one nor the same as the loaded
			// one, the service is left alone so its playback is not replaced.
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.sameAs(loadedPlaylist)) {
					return;
				}
				// The service list's index is kept when it still points at the service's current
				// item; otherwise the current item is looked up in the loaded list, first as an
				// item and then by URI. For example, a current item at index 4 in the new list
				// makes 4 the loaded list's index.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = loadedPlaylist.indexOf(current);
						if (index == -1) {
							index = loadedPlaylist.indexOfUri(current.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An index of -1, or one past the end of the loaded list, leaves the loaded list's
				// own current index unchanged.
				if (loadedPlaylist.isValidIndex(index)) {
					loadedPlaylist.setCurrentIndex(index);
				}
			}
			// The state is copied so the rows drawn from the loaded list show whether the service
			// is playing, paused or stopped.
			loadedPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}
	
	/**
	 * Binds the playlist to the list view, scrolls back to the saved row and then handles any
	 * pending autoplay; it is called whenever playlist is replaced.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		
		// The adapter is created once; later calls only swap its playlist so the RecyclerView
		// keeps its scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio359257));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore last position in list.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		// listIndex is the first fully visible row that savePlaybackState wrote in onPause; 0 is
		// used when nothing was saved.
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Autoplay only runs once both the list and the service are present; otherwise the flags
		// stay set for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Autoplay starts only when the service is stopped or is paused on another list,
				// so playback of this list already in progress is not restarted.
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Returning here leaves autoPlayPending untouched when it was already false.
				if (!autoPlayPending) return;
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}

	}
	
	/**
	 * Builds the two managed dialogs once; their contents are filled in onPrepareDialog each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel stops the dialog from being
							// reopened after the activity is recreated.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			return a.create();
		case GETTING_TRACK_INFO_DIALOG:
			// An indeterminate progress dialog shown while metadata is fetched; cancelling it
			// cancels the task and removes the dialog so a later request builds a new one.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// If the user cancels the dialog, stop processing.
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
	 * metadata lookup for pendingItem; each callback ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each section (artist, album, year, stream status, description) is shown with its heading
		// and divider only when its text is non-empty, and all three views are hidden otherwise.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
					if (descLine != null) descLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// before layout scrollTo could not reach the saved offset.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) descHeading.setVisibility(View.GONE);
					if (descLine != null) descLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// pendingItem is set by onContextItemSelected before showDialog, or restored from the
			// saved bundle.
			AudioItem item = pendingItem;
			if (item != null) {
				// For live streams, a URL equal to lastBadHtml gets no network request and the
				// dialog opens with empty stream info at once.
				if (item.type.isLiveStream()) {
					// Streaming audio.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataTask task = new StreamMetadataTask(
								new Audio359257_ShoutcastCallback(this, item));
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					// Non-streaming audio.
					pendingItem = item;
					Audio359257_MetadataCallback callback = new Audio359257_MetadataCallback(this, item);
					// Assets are opened through the asset manager and handed to the task as a file
					// descriptor; other items are fetched by URI with NetworkMetadataTask.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingInfoTask = task;
						try {
					        String fileName = item.uri;
					        String folderName = playlist != null ? playlist.folder : null;
					        // The playlist folder is prefixed when set: a folder "audio" and a URI
					        // "a.mp3" open "audio/a.mp3".
					        if (folderName != null && !"".equals(folderName)) {
					        	fileName = folderName + "/" + fileName;
					        }
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio359257_AssetErrorRunnable(this, item));
							}
						}
					}
					else {
						NetworkMetadataTask task = new NetworkMetadataTask(callback);
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no pending item there is nothing to look up, so a runnable is posted
				// through the handler instead.
				if (handler != null) {
					handler.post(new Audio359257_NoTrackRunnable(this));
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Reset variables to prevent leaks.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	/**
	 * Besides the dialog and refresh state, the bundle keeps pendingItem only when a lookup is in
	 * progress; its presence on restore is what sets orientationChanged in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		
		if (pendingItem != null) {
			saveState.putParcelable("GettingTrackInfo", pendingItem);
		}
		saveState.putString("LastBad7Html", lastBadHtml);

		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is shown; otherwise the
    	// last stored trackInfoScrollY is written.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollview = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollview != null) {
    			trackInfoScrollY = scrollview.getScrollY();
    			saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	saveState.putString("TrackInfoTitle", trackInfoTitle);
    	saveState.putString("TrackInfoAlbum", trackInfoAlbum);
    	saveState.putString("TrackInfoArtist", trackInfoArtist);
    	saveState.putString("TrackInfoYear", trackInfoYear);
    	saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	saveState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	saveState.putBoolean("StartProgressWhenActionReady", refreshProgressStarted);
    	saveState.putBoolean("NeedRefreshAction", needRefreshAction);
    	saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
   		saveState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumeFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop always go to the service as intents;
	 * previous and next go to the service only when it is playing this list, and otherwise just
	 * move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
        int id = view.getId();
		if (id == R.id.play) {
			// Play button clicked
			if (audioService != null) {
				// The service is given this list before every play, so pressing play always plays
				// this activity's playlist, starting at its current index (0 when there is no
				// list).
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// The index goes as an extra so the service starts at the track the list currently
				// shows.
				intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			// Pause button clicked
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			// Stop button clicked
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous button clicked
			
			if (isPlaybackActive()) {
				// isPlaybackActive guarantees audioService is non-null here.
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else {
				// With no active playback, the cursor moves locally and the list redraws so the
				// highlighted row follows it.
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio359257.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if (id == R.id.next) {
			// Next button clicked
			
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(Audio359257.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle button clicked
			Playlist.ShuffleMode mode = getShuffleMode();
			// Shuffle toggles between its two modes, each with a confirming toast.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat button clicked
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each press.
			switch (mode) {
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
	
	/**
	 * Starts a track through the service: marks it current locally, gives the service this list,
	 * and sends a play intent with the index. It needs an adapter item at that index and a bound
	 * service, and does nothing otherwise.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		RecyclerView.Adapter _adapter = recyclerView.getAdapter();
		AudioListAdapter adapter = (AudioListAdapter) _adapter;
		// A position with no adapter item (for example, past the end of the list) stops the
		// request here.
		AudioItem item = adapter != null ?
				adapter.getItem(trackIndex) :
					null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next refreshSeekBar fetch the now-playing
			// text from the service.
			titleView = null;
			// If not bound, bind first.  Otherwise, refresh now.
			if (!serviceBound) {
				// If the service is not bound yet, the same intent is used to bind, and
				// onServiceConnected will refresh the seek bar.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, updates the indicator, persists
	 * the mode and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Update the local playlist and the service playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				// Call shuffle only if appropriate.
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// When both sides hold one shared instance, the list was just shuffled above
					// and hasSameOrder holds, so it is not shuffled a second time; only a service
					// list in a different order is shuffled.
					if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		// Update the indicator.
		updateShuffleIndicator(mode);
		
		// Store the setting so it's persistent.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		
		// Issue the toast message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and the local list, updates the indicator, persists the
	 * mode and shows the toast; menu callers pass null and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Update the indicator.
		updateRepeatIndicator(mode);
		
		// Store the setting so it's persistent.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Issue the toast message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * One Toast is reused, so a quick run of messages replaces the text on screen instead of
	 * queueing a toast for each.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null) {
			toast = android.widget.Toast.makeText(this, "",
					android.widget.Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * False for a null URL and for the URL last stored in lastBadHtml, so such streams skip the
	 * metadata request.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The cache service maps the stored file name to a path; the check is false while the service
	 * is unbound or the name is empty.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * The text is also kept in statusText, which is saved and restored so the title survives
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTimeText(int millisecs) {
		setCurrentTimeText(TimeFormatter.format(millisecs));
	}

	/**
	 * Finds the seek bar lazily, since onStop clears the reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * blinkTask is created with the field, so the null checks only guard against teardown.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Restores visibility only when the label is known; otherwise the blink is left running.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Syncs the seek bar with the service. It is disabled while the service is missing or playing
	 * another list; otherwise max, position and both time labels come from the service, and
	 * polling restarts while playing.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		
		// This early return also skips updatePlayPauseButtons and the listener setup at the end.
		if (audioService == null || !isPlaybackActive()) {
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);
		
		// Before the player is prepared, position and duration are not read and the bar stays at
		// 0.
		if (!audioService.isPrepared()) {
			seekBar.setProgress(0);
		}
		else {
			// The bar's maximum is the duration in milliseconds, so progress values are
			// milliseconds too, and seekTo(progress) needs no conversion.
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
            // -1 means no position is available; the bar and label then show the start.
            int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(position);
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else {
				setTotalTimeText("0:00");
			}
			
            // The runnable is posted only while playing; each run reposts itself one second later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
           
		}

		// Only user drags seek, and only while this list is the active one; changes made by code
		// update nothing here.
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// If this is because of user interaction, update the player position.
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(progress);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
		});
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * SEQUENTIAL shows the shuffle icon in the dim accent color and SHUFFLE in the bright text
	 * color; any other value resets the icon and uses the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleDrawable =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleDrawable != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = lightTextColor;
				break;
			default:
				shuffleDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Picks the single-track icon for ONE_TRACK and the normal icon otherwise, bright when
	 * repeating and in the accent color when off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatDrawable = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatDrawable != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = lightTextColor;
				break;
			case ALL_TRACKS:
				repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatDrawable.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = lightTextColor;
				break;
			default:
				repeatDrawable.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows pause while playing and play otherwise, one at a time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The flag counts only when the service is playing this activity's list; playback of
		// another list shows the play button.
		if (isPlaying && isPlaybackActive()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// If we're playing, hide the play button and show the pause button.
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			// If we're playing, show the pause button.
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when a service and a local list both exist and the service's list is the same as
	 * this one; most controls and broadcasts key off this check.
	 */
	private boolean isPlaybackActive() {
		if (audioService == null || playlist == null) return false;
		Playlist tempList = audioService.getPlaylist();
		return playlist.sameAs(tempList);
	}

	/**
	 * Receives the service's local broadcasts, which are dropped while the service plays another
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				// We aren't playing a playlist.
				return;
			}
			
			if ("com.zenvinia.quranpage30.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zenvinia.quranpage30.extra.STATE");
				intent.getIntExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// valueOf throws otherwise.
				AudioService.PlaybackState _state = AudioService.PlaybackState.valueOf(state);
				switch (_state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.zenvinia.quranpage30.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(seekPosition);
				}
			}
			else if ("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.zenvinia.quranpage30.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; text arriving while the service is stopped
				// and a title is already shown is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.zenvinia.quranpage30.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.zenvinia.quranpage30.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON playlist; the maximum age in milliseconds
	 * decides whether the stored copy is accepted, and the answer comes back as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.zenvinia.quranpage30.Audio359257.PlaylistManager.action.LOAD",
				null, this, Audio359257_PlaylistManager.class);
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359257_playlist.json");
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The manager is first
	 * given an empty playlist carrying this activity's key, modes and id, and it saves the result
	 * to the JSON file once expansion finishes.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zenvinia.quranpage30.Audio359257.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio359257_PlaylistManager.class);
		Playlist.PlaylistBuilder p1 = new Playlist.PlaylistBuilder(this);
		p1.key = "Audio359257/playlist_827162_698072_359257";
		p1.loadMode = Playlist.LoadMode.AUTOMATIC;
		p1.shuffleMode = getShuffleMode();
		p1.repeatMode = getRepeatMode();
		p1.id = getClass().getName();
		// The playlist is handed over through a static field instead of the intent, so it has to
		// be set before the service is started.
		Audio359257_PlaylistManager.setLoadedPlaylist(p1.build());
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio359257_track_files);
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio359257_track_titles);
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio359257_track_descriptions);
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio359257_track_types);
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359257_playlist.json");
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	
	/**
	 * Hands the current list to the manager through the same static field and asks it to write the
	 * JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zenvinia.quranpage30.Audio359257.PlaylistManager.action.SAVE",
				null, this, Audio359257_PlaylistManager.class);
		intent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", "Audio359257_playlist.json");
		Audio359257_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Handles the manager's answers. Loaded or expanded lists replace the local playlist, keep the
	 * persisted modes and are offered to the service; NOT_LOADED triggers an expansion, and an
	 * expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist tempList;
			boolean sameList;
			
			String action = intent.getAction();
			if ("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no list or is on
				// the old local list, meaning it should follow the new one.
				sameList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().sameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				tempList = Audio359257_PlaylistManager.getLoadedPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// sameList can only be true with a non-null audioService, so this call needs
					// no extra null check.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshSeekBar();
					if (audioService != null && isPlaybackActive() &&
						audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				sameList = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().sameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				tempList = Audio359257_PlaylistManager.getLoadedPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zenvinia.quranpage30.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Inflates the options menu, keeps share as a toolbar action when enabled, and keeps the
	 * refresh item only for expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Holding on to the refresh item lets startRefreshProgress and stopRefreshProgress expand
		// or collapse its action view later.
		if (needRefreshAction) {
			// Get a reference to the refresh menu item, if any.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressStarted) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// This three-argument form belongs to the base activity; the false flag is passed through
		// as given.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the current shuffle and repeat modes in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				MenuItem mode = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
			
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				// OFF is the starting choice, so an unknown mode checks the "off" item.
				int resId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem mode = submenu.findItem(resId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles the options menu. Items marked handled return true; the others, including both
	 * shuffle items, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio359257.this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the playlist is replaced by the expansion.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.share: {
			// Share text comes from the service's now-playing title plus a shareable URI when it
			// is prepared, otherwise from the local current track, and otherwise from the app
			// name.
			String trackInfo = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (trackInfo.length() > 0) trackInfo += " ";
					trackInfo += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Used when the service is not prepared but the local list has a current track.
				trackInfo = buildListeningText(playlist.getCurrentItem());
			}
			if (trackInfo.length() == 0) {
				trackInfo = getString(R.string.listening_to,
						AppNameResolver.getAppName(this, defaultStationId));
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			
			startActivity(intent);
			handled = true;
			
			break;
		}
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		
		// True when handled here, otherwise the superclass's result.
		return handled ? true : super.onOptionsItemSelected(item) ? true : false; 
	}
	
	/**
	 * Builds the share text for one item. For example, title "T", album "A" and year "Y" give "T
	 * (A, Y)", with the URI appended after a space when it is shareable; an item with no title
	 * uses its URI alone.
	 */
	private String buildListeningText(AudioItem item) {
		String message = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Handle fields that may be absent.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one extra field is present, and the fields
				// keep the order album, artist, year.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				
				if (item.hasShareableUri()) {
					message = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					message = title;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// Titleless items fall back to the URI; with neither, the message stays empty
				// before it is formatted.
				message = item.uri;
			}
		}
		
		return getString(R.string.listening_to, message); 
	}

	/**
	 * Binds the audio and cache services and registers three local receivers, each guarded so that
	 * a second onStart without an onStop does not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start so a change made in the player preferences applies without
		// recreating the activity.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The START action and player type 0 go into the bind intent; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service if not already bound.
			serviceBinding = true;
			Intent intent = new Intent("com.zenvinia.quranpage30.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// A cache-service rebind on every start leads to a fresh CacheSyncTask in its connection
		// callback.
		if (!cacheServiceBound) {
			bindService(new Intent("com.zenvinia.quranpage30.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive broadcast messages.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.broadcast.STATE_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenvinia.quranpage30.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenvinia.quranpage30.Audio359257.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		
		// The service is usually not connected yet, so this mostly disables the bar until
		// onServiceConnected refreshes it again.
		refreshSeekBar();
	}

	/**
	 * Coming back to an expandable list refreshes it: an EXPANDED status expands again, and a
	 * SAVED status reloads with a 24-hour maximum age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {

			AdManager.refresh();
			
			// Reload the playlist with a maximum age of one day.
			PlaylistStatus status = Audio359257_PlaylistManager.readStatus(this);
			// The status comes from the manager's record of its last completed operation.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * The scroll position is saved on every pause so refreshPlaylistAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the position in the list.
		savePlaybackState();

		resumeFlag = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Undoes onStart in reverse: saves the playlist when the manager is idle, cancels the sync
	 * task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, because an expansion already saves
		// when SAVE_AFTER_EXPANDING is set.
		if (playlistExpandable && !Audio359257_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancel the cache sync task, if necessary.
		if (cacheSyncTask != null) {
			// The task reads service fields, so it is cancelled before the services are unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			// Unbind from the service.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		// Stop receiving broadcast messages.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}
	
	/**
	 * A swatch of -1 leaves the controls' background unchanged; the body text color is passed on,
	 * and -1 there means the theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(bodyTextColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the first fully visible row, the playback state and the current track to this
	 * activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		
		// -1 means no row is fully visible (for example, one row taller than the screen), and it
		// is stored as 0.
		int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences settings = null;
        
		if (currentListIndex == -1) currentListIndex = 0;
		settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Write current list index.
				editor.putInt("listIndex", currentListIndex);

				// Only written when a playlist exists; the row index is written either way.
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission; with the setting granted, the parked ringtone request goes
	 * on to the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final int EDIT_SETTINGS = 50;

		// The result code is not checked, because the system screen's answer is read through
		// canWriteSettings instead.
		if (requestCode == EDIT_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Called by the metadata callbacks with the fetched stream info, or with ShoutcastInfo.empty()
	 * when there is none; the dialog work is posted to the handler so it runs on the thread that
	 * created the handler.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo si) {
		// Clearing the pending state first means a save during the post no longer records a lookup
		// in progress.
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if (si == null || si == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// With stream info, the title gets the stream description after a blank
						// line, and the status section lists online state, listeners, peak,
						// maximum and bitrate, one per line.
						String delimiter = System.getProperty("line.separator");
						trackInfoTitle = si.getDescription().length() > 0 ?
								item.title + delimiter + delimiter + si.getDescription() :
									item.title;
						trackInfoShoutcast = getString(si.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								delimiter +
								getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) +
								delimiter +
								getString(R.string.metadata_peak_listeners, si.peakListeners) +
								delimiter +
								getString(R.string.metadata_max_listeners, si.maxListeners) +
								delimiter +
								getString(R.string.metadata_bitrate, si.bitrate);
					}
					// This path fills no artist, album or year, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Context items carry the track position as the item id and the action as the group id; the
	 * item id -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		AudioItem item;
		
		int position = menuItem.getItemId();
		// Every branch that breaks still returns true at the end, so a hidden option also consumes
		// the event.
		if (position == -1) return super.onContextItemSelected(menuItem);
		
		switch (menuItem.getGroupId()) {
		case CTX_MENU_TRACK_INFO: {
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						pendingItem = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
					else {
						pendingItem = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			}
			return true;
		}
		case CTX_MENU_RINGTONE:
			// Ringtone, notification and alarm share one flow: go straight to
			// setRingtoneWithPermission when system settings can be written, otherwise ask for
			// that first.
			if (!showRingtoneOption) break;
			if (canWriteSettings()) {
				setRingtoneWithPermission(1, position);
			}
			else {
				requestWriteSettingsPermission(1, position);
			}
			return true;
		case CTX_MENU_NOTIFICATION_SOUND:
			if (!showNotificationOption) break;
			if (canWriteSettings()) {
				setRingtoneWithPermission(2, position);
			}
			else {
				requestWriteSettingsPermission(2, position);
			}
			return true;
		case CTX_MENU_ALARM_SOUND:
			if (!showAlarmOption) break;
			if (canWriteSettings()) {
				setRingtoneWithPermission(3, position);
			}
			else {
				requestWriteSettingsPermission(3, position);
			}
			return true;
		case CTX_MENU_SHARE: {
			if (!showShareOption) break;
			Intent intent = null;
			if (playlist != null) {
				item = playlist.getItem(position);
				if (item != null) {
					String trackInfo = buildListeningText(item);
					if (trackInfo.length() == 0) {
						trackInfo = getString(R.string.listening_to,
								AppNameResolver.getAppName(this, defaultStationId));
					}
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				}
				else {
					Toast.makeText(Audio359257.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(Audio359257.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
			if (intent != null) {
				startActivity(intent);
			}
			return true;
		}
		// Downloads a track and plays it afterwards; the play request travels as a PendingIntent
		// the cache service fires when the download ends.
		case CTX_MENU_DOWNLOAD_AND_PLAY: {
			// Nothing is done for a missing item, an item that cannot be cached, or a live stream.
			if (playlist == null || (item = playlist.getItem(position)) == null ||
					!item.isCacheable() || item.type.isLiveStream()) return true;
			// Fresh ids are used as PendingIntent request codes so separate downloads do not
			// share, and overwrite, one PendingIntent.
			int id = NotificationIds.nextId();
			Playlist localPlaylist = playlist;
			String trackTitle = item.title;
			Intent playIntent = new Intent("com.zenvinia.quranpage30.audio.action.PLAY", null, this,
					AudioService.class);
			playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", position);
			playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
			if (localPlaylist != null) {
				playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_ID", localPlaylist.id);
			}
			playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_MANAGER_PREFIX",
					Audio359257_PlaylistManager.getPackagePrefix());
			if (trackTitle != null && !trackTitle.isEmpty()) {
				playIntent.putExtra("com.zenvinia.quranpage30.extra.TITLE", trackTitle);
			}
			// A pending load intent goes with the play request so the playlist can be loaded from
			// its JSON file when the play intent is handled.
			Intent loadIntent = Audio359257_PlaylistManager.createLoadIntent(this,
					"Audio359257_playlist.json");
			playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
					this, NotificationIds.nextId(), loadIntent, 0));
			// getService with flags 0 returns null only in rare cases; a toast reports it and
			// nothing is downloaded.
			PendingIntent action = PendingIntent.getService(this, id, playIntent, 0);
			if (action == null) {
				Toast.makeText(Audio359257.this,
						R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
						.show();
				return true;
			}
			// The bound service is called directly; otherwise the same download is started by
			// intent with autoplay and the pending play intent.
			if (audioCacheService != null) {
				audioCacheService.download(item.uri, false, true, action);
			}
			else {
				// The application context is used so the intent does not hold a reference to this
				// activity.
				Intent downloadAndPlayIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadAndPlayIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", item.uri);
				downloadAndPlayIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", true);
				downloadAndPlayIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT", action);
				startService(downloadAndPlayIntent);
			}
			analyticsEventName();
			getActivityTitleForAnalytics();
		} break;
		// A plain download queues the item on the bound service, or asks for it by intent with
		// autoplay off.
		case CTX_MENU_DOWNLOAD:
			if (playlist == null || (item = playlist.getItem(position)) == null ||
					!item.isCacheable() || item.type.isLiveStream()) return true;
			if (audioCacheService != null) {
				audioCacheService.enqueueDownload(item.uri);
			}
			else {
				Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", item.uri);
				downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case CTX_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound service; there is no fallback intent.
			if (playlist == null || audioCacheService == null || (item = playlist.getItem(position)) == null) break;
			audioCacheService.cancelDownload(item.uri);
			break;
		case CTX_MENU_DELETE:
			if (playlist == null || (item = playlist.getItem(position)) == null) break;
			if (audioCacheService != null) {
				audioCacheService.deleteCached(item.uri);
			}
			else {
				Intent deleteIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", item.uri);
				startService(deleteIntent);
			}
			break;
		case CTX_MENU_PAUSE:
			// Pause and stop act only when the service plays this list and the chosen row is its
			// current track.
			if (audioService == null || playlist == null) break;
			boolean isInSameGroup = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (isInSameGroup) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case CTX_MENU_STOP:
			if (audioService == null || playlist == null) break;
			isInSameGroup = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (isInSameGroup) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Restart rewinds the player only for the current track of the active list; for any other
		// row only the cached playback progress is reset to 0.
		case CTX_MENU_RESTART:
			if (audioService == null || playlist == null) break;
			boolean refresh = false;
			isInSameGroup = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			if (isInSameGroup) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
				}
				refresh = true;
			}
			else if (audioCacheService != null) {
				// With no cache service and an inactive row, nothing changes and the list is not
				// redrawn.
				audioCacheService.setProgress(playlist.getUri(position), 0);
				refresh = true;
			}
			if (refresh) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			break;
		case CTX_MENU_OPEN:
		// Opening and playing a row are the same action.
		case CTX_MENU_PLAY:
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}
	
	/**
	 * Builds the per-track menu: a track-info entry when the item exists, plus the enabled sound
	 * and share actions, each added with the action as group and the position as item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		
		// Positions outside the list get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone option is offered only on devices reporting a phone radio.
		if (showRingtoneOption && isGsmPhone()) {
			menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(CTX_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(CTX_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions are ignored, so invalid taps start nothing.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Before API 23 (Android M) writing system settings needs no runtime grant, so the check is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
		
	}
	
	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
	private void setRingtoneWithPermission(int requestCode, int index) {
		// Store the request parameters so we can continue the operation if
		// permission is granted.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		// After the request is parked, storage permission is checked. When it is missing the
		// system prompt is shown, after a rationale if one is due, with the request code (1, 2 or
		// 3) as its code so onRequestPermissionsResult can map it back to a sound type.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Show the standard permission box.
							ActivityCompat.requestPermissions(Audio359257.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
						    break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						    break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// The answer comes back through onRequestPermissionsResult with the same code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already granted, so proceed with the operation.
			switch (requestCode) {
			// The codes map to sound types: 1 is ringtone, 2 notification sound, 3 alarm sound.
			case 1:
				setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The pending request is cleared once it has been carried out.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Parks the request and asks the user to allow writing system settings; OK opens the system
	 * screen for this package with request code 50, and any other answer drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int index) {
		
		// Store the request parameters so we can continue the operation if
		// permission is granted.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_NEGATIVE:
    				pendingRequestCode = -1;
    				pendingTrackIndex = -1;
    				break;
		        case DialogInterface.BUTTON_POSITIVE:
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:com.zenvinia.quranpage30"));
		            final int EDIT_SETTINGS = 50;
		            // The result arrives in onActivityResult, which resumes the parked request
		            // when the setting is now granted.
		            startActivityForResult(intent, EDIT_SETTINGS);
		            break;
		        default:
    				pendingRequestCode = -1;
    				pendingTrackIndex = -1;
    				break;
    			}
    		}
    	}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	});
	}

	/**
	 * Maps permission results for codes 1 to 3 to the matching sound type and uses the parked
	 * track index; other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The parked request is cleared after any result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// True unless the device reports no telephony radio.
	private boolean isGsmPhone() {
		// A missing telephony manager is treated as a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Maps a RingtoneManager type to its label for the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		String title;
		int labelResId;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		title = getString(labelResId);
		
		return title;
	}

	/**
	 * Asks SetRingtoneService to install a track as a sound, after checks in this order: storage
	 * mounted, playlist present, valid item, not a live stream, and a phone radio for ringtones;
	 * each failed check shows a toast and stops.
	 */
	private void setRingtoneOrSound(final int itemPosition, final int ringtoneType) {
		// External storage must be mounted, because the file is copied there.
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(Audio359257.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
			return;	
		}
		
		if (playlist == null) {
			Toast.makeText(Audio359257.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// An invalid index gives a null item and the "could not get item" toast.
		AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;

		if (item == null) {
			Toast.makeText(Audio359257.this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (item.type.isLiveStream()) {
			// Streaming, so we can't set the ringtone to this file.
			Toast.makeText(Audio359257.this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}
			
		// Notification and alarm sounds are allowed without a phone radio; only ringtones need
		// one.
		if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Audio359257.this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}
		
		// The service copies the file and reports the outcome by broadcast.
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The playlist folder goes along so the service can find asset files stored in a folder.
		intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	/**
	 * Shows refresh progress through the menu item's action view; before the menu exists it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressStarted = false;
		}
		else {
			refreshProgressStarted = true;
		}
	}
	
	/**
	 * Collapses the refresh view if the item exists and always clears the pending request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressStarted = false;
	}

	// Brings the cache states of the playlist items in line with the files on
	// storage and with what the audio service is currently playing.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs off the main thread. For each playlist item with a cache entry it makes the
		 * downloaded flag match whether the file exists; with the service bound it also re-queues
		 * downloads and updates playing states. Returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to check, and false is
			// returned.
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = ConnectionUtils.isStorageAvailable();
				boolean networkAvailable = ConnectionUtils.isNetworkAvailable();
				if (audioService != null) {
					boolean sameList = playlist.sameAs(audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one, so no row matches it.
					AudioItem current = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Checking isCancelled on every iteration lets onStop end a long pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(current);
							// For example, an entry flagged as downloaded whose file is gone, or
							// whose storage is unavailable, is unflagged.
							if (audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
										audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setFlag(url, true);
									}
									else {
										audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheItemState status = cacheItem.state;
								// Queued items are handed to the download queue again, but only
								// when the network is up and the item can be cached.
								if (networkAvailable && status == CacheItem.CacheItemState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING)
										&& (!sameList || !isCurrent)) {
									// A row still marked as playing or streaming but no longer
									// current in the active list is set to STOPPED.
									audioCacheService.setState(url, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							// The current row of the active list takes the service's state:
							// STREAMING or PLAYING while playing, PAUSED when paused.
							if (sameList && isCurrent) {
								CacheItem.CacheItemState newStatus;
								if (audioService.isPlaying()) {
									newStatus = audioService.isStreaming()
											? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheItemState.PAUSED;
								}
								audioCacheService.setState(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded flag and file are reconciled;
					// playing states are left alone.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// Entries that are downloaded with their file present, or that are
								// neither flagged nor DOWNLOADED, are skipped and not counted as
								// changed.
								if (cacheItem.downloaded) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										audioCacheService.setFlag(url, true);
									}
									else {
										audioCacheService.setState(url, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
