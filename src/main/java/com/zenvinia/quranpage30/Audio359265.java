/*
 * Shows the tracks of one playlist in a list and drives a bound playback service and a bound cache
 * service from it. onCreate builds the playlist straight from resource arrays, or, for an
 * expandable list, asks Audio359265_PlaylistManager to load or expand it and takes the result in
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them. Service broadcasts feed the seek bar, time
 * labels and play/pause buttons, while shuffle and repeat modes live in shared preferences and are
 * pushed to both the local and the service playlist.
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
 * Acts as its own click listener for the player buttons and as the row click and context menu
 * listener of AudioListAdapter, so every user action on the screen ends up in one of its methods.
 */
public class Audio359265 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
	{
	private static boolean enabled = true;

	/**
	 * Lowercases the fixed type name and appends a suffix, giving "audio_event"; it reads no
	 * state, so it can be static.
	 */
	private static String getEventName()
		{
		String eventName;
		eventName = "Audio".toLowerCase();
		return eventName + "_event";
		}


	/**
	 * Shared by every instance of this screen; isParentReachable passes it the current activity
	 * together with the key "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	@Override
	protected boolean isParentReachable()
		{
		return parentChecker.isReachable(this, "material");
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		// The parent screen class names come from a string array resource, so they can change
		// without touching this class.
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio359265_activity_title);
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

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	/**
	 * Holds -1 until onCreate resolves the app name resource once; share actions fall back to that
	 * name when a track yields no description.
	 */
	int fallbackTitleResId = -1;

	/**
	 * Local broadcasts stay inside this app process, and they are how the playback service, the
	 * tone service and the playlist manager report back to this screen.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is null while unregistered: onStart creates and registers one only when
	 * its field is null, and onStop unregisters it and clears the field, so no receiver is
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// context menu group ids; 1 to 3 are also used as permission request codes
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	/**
	 * The group id of a context menu item selects the action in onContextItemSelected, while the
	 * item id of the same entry carries the track index.
	 */
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_WITH_NOTIFICATION = 11;
	private static final int CONTEXT_MENU_ADD_TO_CACHE = 12;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_LIVE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	/**
	 * Managed dialog ids for showDialog; they share numbers with context menu groups but live in a
	 * separate id space, so the overlap has no effect.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * Name of the shared preferences file holding the repeat and shuffle modes; it is separate
	 * from the activity's own preferences used for the list position.
	 */
	private static final String AUDIO_PREFS = "com.zenvinia.quranpage30.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

	/**
	 * Keys in the activity-private preferences written by savePlaybackState; refreshAdapter reads
	 * the list index back to restore the scroll position.
	 */
	private static final String TRACK_INDEX_PREF = "currentTrack";
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";

	/**
	 * CACHE_FILENAME goes to the cache service in cacheConnection, PLAYLIST_FILENAME to every
	 * load, save and expand request sent to the playlist manager.
	 */
	private static final String CACHE_FILENAME = "Audio359265_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio359265_playlist.json";

	// one day
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Bundle keys for the track info dialog state, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set by the track info menu action and cleared by
	 * showTrackInfo or a failed fetch. It is saved in the bundle, so onCreate treats a non-null
	 * value as a dialog being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * Uri of the last live stream whose info fetch gave an empty result; isNewHtml compares
	 * against it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;


	/**
	 * Bundle keys for the refresh action state and the title text, restored in onCreate.
	 */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Request code for the system write settings screen; it is kept apart from 1 to 3, which are
	 * used for runtime permission requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	private int toolbarColor;

	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy; each use checks it
	 * for null because it stays null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The list shown by the adapter. It is replaced when the playlist manager reports a loaded or
	 * expanded list, and by the service's own object when both describe the same list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True while the track info dialog is up; cleared by its OK button and by cancel, and saved so
	 * the dialog contents survive recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner should show but the options menu is not built yet;
	 * onCreateOptionsMenu starts the spinner once the refresh item exists.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Last text given to setTitleText, kept even while the title view is missing so it can be
	 * saved and compared with the no-track text.
	 */
	private String statusText;
	private boolean needRefreshAction;
	/**
	 * True when the track types let the playlist manager expand the list; decides whether the list
	 * is loaded, saved and refreshed through that manager.
	 */
	private boolean playlistExpandable;

	/**
	 * A pending tone request: the context menu group (1 to 3) here and the track index in
	 * pendingPermissionType. Both are -1 when nothing waits for a permission, and each path that
	 * ends a request resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Icon and text colors of the controls, recomputed by applyToolbarColors from the toolbar
	 * theme or the palette text color.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * bindRequested is set as soon as bindService is called, so a second onStart before
	 * onServiceConnected does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * cacheBound turns true only in onServiceConnected and false in onStop or when the connection
	 * is lost; pendingCacheRequest is cleared with it.
	 */
	private boolean cacheBound;
	private AudioCacheApi pendingCacheRequest;

	/**
	 * Switches for the context menu entries and the toolbar share action; all start enabled, and
	 * each entry is checked again when selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, that is, while the
	 * screen is being recreated for a configuration change.
	 */
	private boolean configChanging;

	/**
	 * Cache reconciliation task started once the cache service connects; onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;

	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread;
	 * fetch callbacks use it before touching dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display when onCreate ran, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none (and on a recreated
	 * screen). It is consumed once and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private MenuItem refreshItem;

	/**
	 * Each run flips the current time label between visible and invisible, so while paused the
	 * label blinks at the rate BlinkController calls it; AudioServiceReceiver stops it and forces
	 * the label visible for the other states.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
	@Override
	public void run()
		{
		if (currentTimeView != null)
			{
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds share text: the title with artist, album and year in parentheses, joined by ", " in
	 * that order and skipping empty parts, then the shareable uri. For title "Intro", no artist,
	 * album "Live" and year "2001" it gives "Intro (Live, 2001)". Without a title the uri alone is
	 * used; with neither, an empty string. The result is always wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item)
		{
		String titleAuthorAlbumYearString = "";

		if (item != null)
			{
			String description = item.title;
			// A missing title falls back to the uri, and in that branch no metadata and no second
			// copy of the uri is appended.
			if (description == null || description.length() <= 0)
				{
				description = item.uri;
				if (description == null || description.length() <= 0)
					description = "";
				else
					titleAuthorAlbumYearString = item.uri;
				}
			else
				{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistGiven = artist != null && artist.length() > 0;
				boolean albumGiven = album != null && album.length() > 0;
				boolean yearGiven = year != null && year.length() > 0;

				if (artistGiven || albumGiven || yearGiven)
					{
					titleAuthorAlbumYearString = description + " (";

					if (artistGiven)
						{
						titleAuthorAlbumYearString += artist;

						if (albumGiven)
							{
							titleAuthorAlbumYearString += ", " + album;
							}

						if (yearGiven)
							{
							titleAuthorAlbumYearString = titleAuthorAlbumYearString + ", " + year;
							}
						}
					else if (albumGiven)
						{
						titleAuthorAlbumYearString += album;

						if (yearGiven)
							{
							titleAuthorAlbumYearString = titleAuthorAlbumYearString + ", " + year;
							}
						}
					else if (yearGiven)
						{
						titleAuthorAlbumYearString += year;
						}

					titleAuthorAlbumYearString += ")";
					}
				else
					{
					titleAuthorAlbumYearString = description;
					}

				// The uri is appended only for items whose hasShareableUri is true, after a space,
				// as in "Intro (Live, 2001) " followed by the uri.
				if (item.hasShareableUri())
					{
					if (titleAuthorAlbumYearString.length() > 0)
						titleAuthorAlbumYearString += " ";

					titleAuthorAlbumYearString += item.uri;
					}
				}
			}

		String listeningTo = getString(R.string.listening_to, titleAuthorAlbumYearString);

		return listeningTo;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio359265_activity_title);

		// The player controls live in a stub; NO_ID as the inflated id keeps the id of the
		// inflated layout's own root, and if inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View controlsLayout = stub.inflate();
			if (controlsLayout == null)
				stub.setVisibility(View.GONE);
			}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility on every state broadcast; the other buttons only need a listener.
		if (playButton == null)
			{
			playButton = (ImageButton) findViewById(R.id.play);
			}
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton) findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
			{
			previousButton.setOnClickListener(this);
			}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			{
			nextButton.setOnClickListener(this);
			}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			{
			shuffleIndicator.setOnClickListener(this);
			}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			{
			repeatIndicator.setOnClickListener(this);
			}

		// The recycler view is used without a null check here and in the broadcast and click
		// handlers, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the -1 check keeps a value that is already set.
		if (fallbackTitleResId == -1)
			fallbackTitleResId = AppNameResolver.getAppNameResId(this);

		boolean restoringTrackInfo;

		// A non-null trackInfoItem means a fetch was running when the screen went away, so it
		// counts as restoring track info even if the info dialog was not yet visible.
		if (savedInstanceState != null)
			{
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				{
				setTitleText(statusText);
				}

			// The spinner flags are restored so a load or expand still running in the playlist
			// manager keeps its indicator after recreation.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
			}
		else
			{
			restoringTrackInfo = false;
			}

		Intent intent = getIntent();
		if (intent != null)
			{
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
			}

		pendingAutoPlay = false;

		// Three startup paths. If the manager is idle and the list is expandable, a saved copy is
		// requested with a one-day age limit, or with age 0 while the info dialog is showing or
		// being restored. If idle and not expandable, the list is built here. If the manager is
		// busy, PlaylistManagerReceiver picks the list up when it reports.
		if (!Audio359265_PlaylistManager.isLoading(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio359265_track_types, R.array.Audio359265_track_files);
			if (playlistExpandable)
				{
				needRefreshAction = true;
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
				}
			else
				{
				// Built synchronously from four parallel resource arrays; the modes come from
				// preferences, so the list opens with the last shuffle and repeat settings.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio359265/playlist_827162_698072_359265";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio359265_track_files, R.array.Audio359265_track_titles, R.array.Audio359265_track_descriptions, R.array.Audio359265_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
				}
			}
		else
			{
			// The flags are recomputed only on a fresh start; after recreation the bundle values
			// read above are kept.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio359265_track_types, R.array.Audio359265_track_files);
				needRefreshAction = playlistExpandable;
				}

			if (Audio359265_PlaylistManager.isExpanding(this))
				{
				startRefreshProgress();
				}
			}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			{
			displayRotation = display.getRotation();
			}

		// -1 makes applyToolbarColors take the colors from the toolbar theme until the palette
		// callback supplies real ones.
		applyToolbarColors(-1);
		}

	/**
	 * The refresh item exists only after onCreateOptionsMenu; before that the request is
	 * remembered in startProgressWhenReady.
	 */
	private void startRefreshProgress()
		{
		if (refreshItem != null)
			{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			}
		else
			{
			startProgressWhenReady = true;
			}
		}

	/**
	 * Clears the deferred flag too, so a menu built later does not start a spinner for work that
	 * has already ended.
	 */
	private void stopRefreshProgress()
		{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
		}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is not older than
	 * maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
		{
		Intent expandPlaylistIntent = new Intent("com.zenvinia.quranpage30.Audio359265.PlaylistManager.action.LOAD", null, this, Audio359265_PlaylistManager.class);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(expandPlaylistIntent);
		}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards. A playlist with this screen's key, id and modes but no tracks is handed over
	 * through setLastPlaylist before the service starts, and the resource ids travel as extras.
	 * The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist()
		{
		Intent expandPlaylistIntent = new Intent("com.zenvinia.quranpage30.Audio359265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359265_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio359265/playlist_827162_698072_359265";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio359265_PlaylistManager.setLastPlaylist(builder.build());
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359265_track_files);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359265_track_titles);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359265_track_descriptions);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359265_track_types);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		startRefreshProgress();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled the item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareActionEnabled)
			{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
				{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
					{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh item is kept only when needRefreshAction is set; otherwise refreshItem is
		// nulled so the spinner helpers skip it. A spinner requested before the menu existed
		// starts now.
		if (needRefreshAction)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	/**
	 * Preferences decide first, with OFF as the default name, so the playlist and service
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			String name = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
			}

		if (repeatMode == null)
			{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
			}

		return repeatMode;
		}

	/**
	 * Same order as getRepeatMode: stored name first with SEQUENTIAL as default, then playlist,
	 * service and SEQUENTIAL as fallbacks.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			String name = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
			}

		if (shuffleMode == null)
			{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		return shuffleMode;
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState. When both the playlist and the service exist, a pending
	 * auto-play request is handled here too.
	 */
	private void refreshAdapter()
		{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359265);
			recyclerView.setAdapter(adapter);
			}
		else
			{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
			}

		// The saved index is the first fully visible row at the last pause, or 0 when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
			{
			final int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}

		if (playlist != null && audioService != null)
			{
			// Auto-play switches tracks only while the service is stopped, or is paused on a
			// different playlist. A service that is actively playing is never interrupted. The
			// request is dropped either way.
			if (autoPlayTrackIndex >= 0)
				{
				// Worked case: the service is paused on another list and the intent asked for
				// track 2, so track 2 plays; if the service is playing anything, nothing plays but
				// the index is still reset to -1.
				boolean sameAsService = playlist.sameAs(audioService.getPlaylist());
				boolean switchTrack = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
				if (switchTrack)
					playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				}
			else if (pendingAutoPlay)
				{
				boolean sameAsService = playlist.sameAs(audioService.getPlaylist());
				boolean switchTrack = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
				if (switchTrack)
					playTrackAt(0);
				}
			pendingAutoPlay = false;
			}
		}

	// hands the given playlist to the service, keeping the service's current track selected
	private void refreshServicePlaylist(Playlist newPlaylist)
		{
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.sync();

				if (!servicePlaylist.isEqualTo(playlist))
					{
					if (!servicePlaylist.sameAs(newPlaylist))
						return;

					// Example: the service list's index 4 no longer holds the service's current
					// item, so that item is searched in the new list by object and then by uri;
					// found at 6, the new list's current index becomes 6. A failed search leaves
					// -1, applied only if isValidIndex accepts it.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						else
							{
							index = -1;
							}
						}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
					}

				newPlaylist.playbackState = audioService.getPlaybackState();
				}

			audioService.setPlaylist(newPlaylist);
			// startIndex is reset to 0 every time a playlist is handed to the service. All call
			// sites in this class follow the same pattern.
			audioService.startIndex = 0;
			}
		}

	/**
	 * Opens the named preferences file on each call; callers only null-check the result.
	 */
	private SharedPreferences getAudioPrefs()
		{
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
		return prefs;
		}

	/**
	 * On return from the background, an expandable list is refreshed from the manager's last
	 * status: EXPANDED triggers a new expand, SAVED a reload with the one-day age limit, and any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if (playlistExpandable)
			{
			AdManager.refresh();

			PlaylistStatus status = Audio359265_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);
				}
			}
		}

	/**
	 * Reads the player type, binds the playback and cache services, registers the three receivers
	 * and refreshes the controls; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
			{
			bindRequested = true;
			// The START intent with player type 0 serves only for binding; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent startServiceIntent = new Intent("com.zenvinia.quranpage30.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playerConnection, BIND_AUTO_CREATE);
			}

		if (!cacheBound)
			bindService(new Intent("com.zenvinia.quranpage30.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// State, position, track, now-playing text and error broadcasts, which
		// AudioServiceReceiver ignores unless this screen's list is the service's list.
		if (audioServiceReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.broadcast.STATE_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenvinia.quranpage30.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}

		// Results of the tone service started by setRingtoneOfItem.
		if (ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenvinia.quranpage30.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}

		// Every load, save and expand outcome and every error from the playlist manager.
		if (playlistReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}

		// Refreshes the controls right away; with no service reference yet this only disables the
		// seek bar.
		updatePlayerUi();
		}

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
	 * Handles the playlist manager's broadcasts; the new list is taken from the static
	 * getLastPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String broadcastAction = intent.getAction();
			if ("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
				{
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one: true when the service has no list or held this screen's list, which
				// then receives the new object below.
				boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

				// The stored modes override those saved with the loaded list, so the user's latest
				// choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio359265_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
					{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only this path saves; for an expanded list the save was already requested
					// with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (updateServicePlaylist)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}

					updatePlayerUi();

					// A paused service on this list starts the time label blinking, as a Paused
					// broadcast would.
					boolean shouldBlink = audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
					if (shouldBlink)
						{
						if (blinker != null)
							{
							blinker.start();
							}
						}
					}
				}
			else if ("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
				{
				// no saved playlist could be loaded, so expand it from the resources
				expandPlaylist();
				}
			else if ("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
				{
				boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio359265_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
					{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					refreshServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateServicePlaylist)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}

				// Runs even when no list came back, so the refresh indicator never outlives the
				// expand request.
				stopRefreshProgress();
				}
			else if ("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
				{
				}
			else if ("com.zenvinia.quranpage30.Audio359265.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
				{
				// The status extra must name a PlaylistStatus constant, otherwise valueOf throws;
				// only an expanding error has a visible effect, ending the spinner.
				String statusString = intent.getStringExtra("com.zenvinia.quranpage30.PlaylistManager.extra.STATUS");
				if (statusString != null)
					{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
						{
						case ERROR_LOADING:
						case ERROR_SAVING:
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
	 * Mirrors the playback service's broadcasts into the controls. Every broadcast is dropped
	 * while the service holds a list other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.zenvinia.quranpage30.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					// Position and seek bar maximum share the units of the service's duration,
					// which updatePlayerUi sets as the maximum.
					int seekPosition = intent.getIntExtra("com.zenvinia.quranpage30.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
			else if ("com.zenvinia.quranpage30.broadcast.STATE_CHANGED".equals(action))
				{
				// The STATE extra must name a PlaybackState constant; valueOf throws on anything
				// else, including a missing extra.
				String playbackStateString = intent.getStringExtra("com.zenvinia.quranpage30.extra.STATE");
				intent.getIntExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);

				switch (state)
					{
					// Stopped resets seek bar and time to zero, shows the play button, ends
					// blinking, and clears the title unless it already shows the no-track text.
					case Stopped:
						{
						// seekBar is nulled in onStop, so it is looked up again here.
						if (seekBar == null)
							{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
							{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
							}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							setTitleText("");
							}
						}
					break;

					// Preparing already counts as playing for the buttons, and the title is taken
					// from the service.
					case Preparing:
						{
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
							{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
							}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						}
					break;

					// Playing refreshes the whole player, which also restarts the one-second
					// progress updates.
					case Playing:
						{
						updatePlayerUi();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
							{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					break;

					// Paused leaves the position as it is and starts the blinking time label.
					case Paused:
						{
						updatePlayPauseButtons(false);

						if (blinker != null)
							{
							blinker.start();
							}
						}
					break;

					default:
						break;
					}

				// Every state change redraws the list so the rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if ("com.zenvinia.quranpage30.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				// An empty text becomes the no-track string. A non-empty text is blanked when the
				// service is stopped and the title is not the no-track string, matching the
				// Stopped case above.
				String nowPlayingText = intent.getStringExtra("com.zenvinia.quranpage30.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTitleText(nowPlayingText);
				}
			else if ("com.zenvinia.quranpage30.broadcast.TRACK_CHANGED".equals(action))
				{
				}
			else if ("com.zenvinia.quranpage30.broadcast.ERROR".equals(action))
				{
				// Errors replace the title text; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.zenvinia.quranpage30.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					{
					setTitleText(errorMessage);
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
	 * Saves an expandable list unless the manager is already saving, cancels cache reconciliation,
	 * unbinds both services, unregisters the receivers and drops the cached title and seek bar
	 * views so they are looked up again on the next start.
	 */
	@Override
	protected void onStop()
		{
		super.onStop();


		if (playlistExpandable && !Audio359265_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}

		if (serviceBound || bindRequested)
			{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
			}

		if (cacheBound)
			{
			unbindService(cacheConnection);
			cacheBound = false;
			}

		if (audioServiceReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		titleView = null;
		// A null seekBar also ends the progressUpdater loop, which reschedules itself only while
		// seekBar is set.
		seekBar = null;

		stopRefreshProgress();
		}

	/**
	 * Runs when the playback service binds. If the service holds a non-empty list with the same
	 * identity, this screen adopts the service's object so both work on one instance; if it holds
	 * none, it receives this screen's list; a different non-empty list is left alone. A track
	 * requested by the intent is then played without the stopped or paused check that
	 * refreshAdapter applies.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
		{
		// Casting the binder works for a service in the same process, where the binder object
		// itself is delivered to the connection.
		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		serviceBound = true;

		updatePlayerUi();

		if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
			if (blinker != null)
				{
				blinker.start();
				}
			}

		if (playlist != null && audioService != null)
			{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null && serviceList.size() != 0)
				{
				if (playlist.sameAs(serviceList))
					{
					playlist = serviceList;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
					}
				}
			else
				{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				}

			if (autoPlayTrackIndex >= 0)
				{
				playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
				}
			else if (pendingAutoPlay)
				{
				playTrackAt(0);
				pendingAutoPlay = false;
				}
			}

		// The icons follow the stored modes rather than the service's, since getShuffleMode and
		// getRepeatMode read preferences first.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
		}

	@Override
	public void onServiceDisconnected(ComponentName name)
		{
		// we don't get this call on disconnect(), only on crash and kill of the service!
		serviceBound = false;
		}

	};

	/**
	 * Runs when the cache service binds: it selects a cache file, makes sure this screen's cache
	 * file is loaded, and only then starts CacheUpdateTask, which needs audioCacheService to be
	 * set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
		{
		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		cacheBound = true;

		audioCacheService.switchCurrentFile("audio_cache.dat");

		audioCacheService.loadIfMissing(CACHE_FILENAME);

		cacheTask = new CacheUpdateTask();
		cacheTask.activity = Audio359265.this;
		cacheTask.execute();
		}

	@Override
	public void onServiceDisconnected(ComponentName name)
		{
		// we don't get this call on disconnect(), only on crash and kill of the service!
		cacheBound = false;
		pendingCacheRequest = null;
		}

	};

	@Override
	public void onItemClick(int index)
		{
		// A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		// analytics values; not reported from here
		getEventName();
		getActivityTitleForAnalytics();
		}

	/**
	 * Selects the track in the local list, hands the list to the service with auto-play off and
	 * sends the play action with the index. The item is taken through the adapter, so index must
	 * be an adapter position; with no item or no service only the selection changes. Clearing
	 * titleView makes updatePlayerUi take the title from the service again. Without a binding, the
	 * play intent itself is used to bind.
	 */
	private void playTrackAt(int index)
		{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", index);

			startService(playIntent);

			titleView = null;

			if (!serviceBound)
				{
				bindRequested = true;

				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
			else
				{
				updatePlayerUi();
				}
			}
		}

	/**
	 * Adds one entry per enabled action, with the group id as the action and the item id as the
	 * track index, both read back in onContextItemSelected. The ringtone entry also needs a
	 * telephony-capable device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
		{
		if (playlist != null && playlist.isValidIndex(index))
			{
			AudioItem item = playlist.getItem(index);

			if (item != null)
				{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
			else
				{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}

	/**
	 * Refreshes the seek bar, times and buttons from the service, but only while this screen's
	 * list is the service's list; otherwise the seek bar is disabled. A position or duration of -1
	 * shows as 0:00. While playing it schedules progressUpdater one second later, which keeps
	 * itself running from there.
	 */
	private void updatePlayerUi()
		{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			{
			if (audioService != null && isCurrentPlaylistPlaying())
				{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
					{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// A null titleView means the title was not set since playTrackAt or onStop
					// cleared it, so the service's now-playing text is shown.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String posText = "";
					if (position != -1)
						{
						seekBar.setProgress(position);
						posText = TimeFormatter.format(position);
						}
					else
						{
						seekBar.setProgress(0);
						posText = "0:00";
						}
					setCurrentTimeText(posText);

					String text = "";
					if (duration != -1)
						text = TimeFormatter.format(duration);
					else
						text = "0:00";
					setTotalTimeText(text);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					}
				else
					{
					seekBar.setProgress(0);
					}

				// Seeks only on user drags and only when the service holds this list; programmatic
				// setProgress calls report fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
					if (fromUser && audioService != null)
						{
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				}
			else
				{
				seekBar.setEnabled(false);
				}
			}
		}

	/**
	 * Despite the name, true whenever the service's list is this screen's list by sameAs, whether
	 * it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
		{
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
		}

	/**
	 * The time views are found lazily and then cached; a missing view makes both setters no-ops.
	 */
	private void setTotalTimeText(String text)
		{
		if (totalTimeView == null)
			{
			totalTimeView = (TextView) findViewById(R.id.time_total);
			}

		if (totalTimeView != null)
			{
			totalTimeView.setText(text);
			}
		}

	private void setCurrentTimeText(String text)
		{
		if (currentTimeView == null)
			{
			currentTimeView = (TextView) findViewById(R.id.time_current);
			}

		if (currentTimeView != null)
			{
			currentTimeView.setText(text);
			}
		}

	/**
	 * Dispatches the player buttons by view id. Play and pause always go to the service; previous
	 * and next go to the service only when it holds this list, otherwise they just move the local
	 * selection and redraw the rows.
	 */
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			int itemId = view.getId();

			if (itemId == R.id.play)
				{
				if (audioService != null)
					{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service receives the local current index, or 0 when there is no
					// playlist.
					playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					}
				}
			else if (itemId == R.id.pause)
				{
				if (audioService != null)
					{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(pauseIntent);
					}
				}
			else if (itemId == R.id.stop)
				{
				if (audioService != null)
					{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
					}
				}
			else if (itemId == R.id.prev)
				{
				if (isCurrentPlaylistPlaying())
					{
					Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

					startService(previousIntent);
					}
				else if (playlist != null)
					{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (itemId == R.id.next)
				{
				if (isCurrentPlaylistPlaying())
					{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(nextIntent);
					}
				else if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (itemId == R.id.indicator_shuffle)
				{
				// Shuffle is a two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message = "";
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					}
				else
					{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					}
				setPlaylistMode(shuffleMode, message);
				}
			else if (itemId == R.id.indicator_repeat)
				{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
					{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
					}
				}
			}
		}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; a repeat mode
	 * without its own case checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
			{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
				{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
				}
			}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
			{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
				{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
					{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
					}

				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;

		switch (item.getItemId())
			{
			// Share prefers what the service reports while a track is prepared, even if the
			// service holds another list; otherwise it describes the local current item. With no
			// text at all it shares the listening_to string with the app name.
			case R.id.share:
				{
				String detail = "";

				// Example: a now-playing text "Intro" and a shareable current item give the
				// listening_to text for "Intro", a space, then the item's uri.
				if (audioService != null && audioService.isPrepared())
					{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						detail = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
						{
						if (detail.length() > 0)
							detail += " ";

						detail += currentItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					AudioItem currentItem = playlist.getCurrentItem();
					detail = describeTrack(currentItem);
					}

				String listeningString = detail.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, fallbackTitleResId)) : detail;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
				startActivity(shareIntent);

				handled = true;
				}
			break;

			case R.id.stop:
				{
				if (audioService != null)
					{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
					}

				handled = true;
				}
			break;

			// No jump is made; the action only shows the no-current-track toast.
			case R.id.goto_current_track:
				{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				}
			break;

			// Saves the scroll position and playback state first, since the expanded list will
			// replace the adapter contents.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// The repeat entries act only with a playlist; without one handled stays false and the
			// item goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					}
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			default:
				break;
			}

		if (!handled)
			{
			handled = super.onOptionsItemSelected(item);
			return handled;
			}

		return handled;
		}

	/**
	 * Applies the mode to the service and the local list, updates the icon and stores it with
	 * commit, which writes synchronously. Menu selections pass null and change the mode silently;
	 * the toolbar indicator passes a message that is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
				{
				ed.putString(REPEAT_MODE_PREF, repeatMode.name());

				ed.commit();
				}
			}

		if (message != null && message.length() > 0)
			showToast(message);
		}

	/**
	 * The mode is always stored. The service's list is reshuffled unless it already has the order of
	 * this playlist (for example the same object), so a shared list is not shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
				boolean sync = true;
				if (playlist != null)
					{
					sync = !servicePlaylist.hasSameOrder(playlist);
					}

				if (sync)
					servicePlaylist.shuffle();
				}
			}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
				{
				ed.putString(PLAYLIST_MODE_PREF, shuffleMode.name());

				ed.commit();
				}
			}

		if (message != null && message.length() > 0)
			showToast(message);
		}

	/**
	 * Before API 23 the write settings permission is granted at install, so only newer versions
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			return Settings.System.canWrite(this);
			}
		else
			{
			return true;
			}
		}

	/**
	 * Remembers the request, then asks the user to open the system write settings screen for this
	 * package. The negative button shares the positive listener through showConfirmDialog, so its
	 * default branch and the cancel listener both drop the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int index)
		{
		pendingPermissionRequest = requestType;
		pendingPermissionType = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okay = new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
			{
			switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zenvinia.quranpage30"));
					Audio359265.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
					break;
					}

				default:
					{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
		@Override
		public void onCancel(DialogInterface dialog)
			{
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
			}
		};

		showConfirmDialog(message, okay, cancel);
		}

	/**
	 * OK and Cancel both report to okay, which tells them apart by its which argument; back or a
	 * touch outside reports to cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okay, DialogInterface.OnCancelListener cancel)
		{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okay).setNegativeButton(android.R.string.cancel, okay).setOnCancelListener(cancel).create().show();
		}

	/**
	 * The grant is read back with canWriteSettings rather than from resultCode. If granted, the
	 * stored request continues, which may still ask for the storage permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
			{
			if (canWriteSettings())
				{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			else
				{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	/**
	 * Request codes are the context menu groups 1 to 3 used by setRingtoneWithPermission, and
	 * pendingPermissionType holds the track index. A denied request does nothing, and both pending
	 * fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			case CONTEXT_MENU_RINGTONE:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtoneOfItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					}
				}
			break;

			case CONTEXT_MENU_NOTIFICATION:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtoneOfItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
			break;

			case CONTEXT_MENU_ALARM:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtoneOfItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					}
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
		}

	/**
	 * A device without a telephony manager counts as capable; otherwise any phone type other than
	 * NONE is required.
	 */
	private boolean hasTelephony()
		{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

	/**
	 * Dispatches a context menu choice by group id with the item id as the track index; -1 and
	 * unknown groups go to the superclass. Every handled group returns true even when its own
	 * checks fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
			{
			// Remembering the item and showing the progress dialog is enough: onPrepareDialog
			// starts the fetch for trackInfoItem.
			case CONTEXT_MENU_TRACK_INFO:
				{
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						{
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				}
				return true;

			// Tone actions go straight to the storage permission check when settings are writable,
			// otherwise through the write settings request, which resumes in onActivityResult.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled)
					{
					if (canWriteSettings())
						setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
					}
				return true;

			case CONTEXT_MENU_NOTIFICATION:
				if (notificationMenuEnabled)
					{
					if (canWriteSettings())
						setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
					}
				return true;

			case CONTEXT_MENU_ALARM:
				if (alarmMenuEnabled)
					{
					if (canWriteSettings())
						setRingtoneWithPermission(CONTEXT_MENU_ALARM, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
					}
				return true;

			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled)
					{
					Intent shareIntent = null;

					if (playlist != null)
						{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
							{
							String detail = describeTrack(audioItem);

							String listeningString = detail.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, fallbackTitleResId)) : detail;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
							}
						else
							{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

					if (shareIntent != null)
						{
						startActivity(shareIntent);
						}
					}
				return true;

			// Downloads the track and plays it when done. The play intent names the track, list
			// and playlist manager prefix and carries a pending load intent for the saved list;
			// the whole intent travels as a PendingIntent to the cache service, bound or started.
			case CONTEXT_MENU_PLAY_WITH_NOTIFICATION:
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
						// Two fresh request codes from NotificationIds keep this pending intent
						// and the nested load intent apart from earlier ones, since pending
						// intents with equal request codes and matching intents are reused.
						int requestCode = NotificationIds.nextId();

						Playlist currentList = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.zenvinia.quranpage30.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zenvinia.quranpage30.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYER_TYPE", 0);
						if (currentList != null)
							playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_ID", currentList.id);
						playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_MANAGER_PREFIX", Audio359265_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.zenvinia.quranpage30.extra.TITLE", title);

						Intent loadIntent = Audio359265_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.zenvinia.quranpage30.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
							{
							if (audioCacheService != null)
								{
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
							else
								{
								Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
								}

							getEventName();
							getActivityTitleForAnalytics();
							}
						else
							{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				return true;

			// Queues the download through the bound cache service, or through a started DOWNLOAD
			// intent with auto-play off when it is not bound.
			case CONTEXT_MENU_ADD_TO_CACHE:
				{
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
						if (audioCacheService != null)
							{
							audioCacheService.enqueueDownload(audioItem.uri);
							}
						else
							{
							Intent downloadIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zenvinia.quranpage30.extra.AUTOPLAY", false);
							startService(downloadIntent);
							}
						}
					}
				}
				return true;

			// Acts only with a bound cache service, which is asked to cancel the track's download.
			case CONTEXT_MENU_REMOVE_FROM_CACHE:
				{
				if (playlist != null && audioCacheService != null)
					{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						{
						audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				return true;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_LIVE:
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the service's current track of this list; for any other
			// row the entry does nothing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(pauseIntent);
					}
				return true;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
					}
				return true;

			// Restart rewinds the service when the row is its current track; in either case, with
			// a bound cache service, the track's stored progress is reset to 0. Rows are redrawn
			// only when one of these branches ran.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null)
					{
					boolean refreshList = false;

					if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);

						refreshList = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setProgress(playlist.getUri(index), 0);

						refreshList = true;
						}

					if (refreshList)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						}
					}
				return true;

			// Deletes the cached file through the bound service, or with a started DELETE intent
			// when it is not bound.
			case CONTEXT_MENU_DELETE_FROM_CACHE:
				{
				if (playlist != null)
					{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						{
						if (audioCacheService != null)
							{
							audioCacheService.deleteCached(audioItem.uri);
							}
						else
							{
							Intent deleteIntent = new Intent("com.zenvinia.quranpage30.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zenvinia.quranpage30.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							}
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
			}
		}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * playback state name and current index.
	 */
	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
					{
					ed.putInt(LIST_INDEX_PREF, listIndex);

					if (playlist != null)
						{
						ed.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						ed.putInt(TRACK_INDEX_PREF, playlist.getCurrentIndex());
						}

					ed.commit();
					}
				}
			}
		}

	/**
	 * statusText is updated before the view lookup, so the text survives while the title view is
	 * missing.
	 */
	private void setTitleText(String text)
		{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
		}

	/**
	 * The manager receives the playlist object through setLastPlaylist, set before the SAVE intent
	 * starts; the intent carries only the file name.
	 */
	private void savePlaylist()
		{
		Intent savePlaylistIntent = new Intent("com.zenvinia.quranpage30.Audio359265.PlaylistManager.action.SAVE", null, this, Audio359265_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.zenvinia.quranpage30.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio359265_PlaylistManager.setLastPlaylist(playlist);
		startService(savePlaylistIntent);
		}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it.
	 */
	private boolean isCachedFilePresent(String fileName)
		{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
		}

	/**
	 * Background reconciliation of cache entries with the network and the player. Entries that
	 * keep a file lose that flag unless storage is available with the file present. DOWNLOADED
	 * entries gain it when the file is there, and otherwise fall back to NONE. QUEUED entries are
	 * re-enqueued when a network is available. The result says whether any row changed. The activity field must be
	 * set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask
		{
		/**
		 * The background thread reads the activity's playlist and service fields through this
		 * reference.
		 */
		Audio359265 activity;

		@Override
		protected final Object doInBackground(Object[] params)
			{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
				{
				// onWifi holds ConnectionUtils.isStorageAvailable and mobileDataAllowed holds
				// isNetworkAvailable; the checks below use them with those meanings.
				boolean onWifi = ConnectionUtils.isStorageAvailable();
				boolean mobileDataAllowed = ConnectionUtils.isNetworkAvailable();

				// With a playback service present, playback states are reconciled too; without one
				// only the downloaded flags and DOWNLOADED states are.
				if (activity.audioService != null)
					{
					// When the service holds another list, serviceItem is the empty item, so no
					// row matches and any row still marked PLAYING or STREAMING is set to STOPPED.
					boolean usingOurService = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = usingOurService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each row, so onStop's cancel ends it between
					// rows.
					for (int i = 0; i < count && !isCancelled(); i++)
						{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
							{
							String uri = audioItem.uri;
							boolean matches = audioItem.matches(serviceItem);

							if (activity.audioCacheService.hasEntry(uri))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// downloaded and DOWNLOADED are exclusive branches, so an entry with
								// downloaded is never reset to NONE here.
								if (cacheItem.downloaded)
									{
									if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName)))
										{
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
									{
									if (onWifi && activity.isCachedFilePresent(cacheItem.fileName))
										{
										activity.audioCacheService.setFlag(uri, true);
										}
									else
										{
										activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
										}
									changed = true;
									}

								// Uses the state of the CacheItem fetched above; a QUEUED entry is
								// enqueued again only when a network is available and the item is
								// cacheable and not live.
								CacheItem.CacheItemState currentState = cacheItem.state;
								if (mobileDataAllowed && currentState == CacheItem.CacheItemState.QUEUED)
									{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								else if ((currentState == CacheItem.CacheItemState.PLAYING || currentState == CacheItem.CacheItemState.STREAMING) && (!usingOurService || !matches))
									{
									activity.audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
									}
								}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its state
							// unchanged.
							if (usingOurService && matches)
								{
								if (activity.audioService.isPlaying())
									{
									boolean isStreaming = activity.audioService.isStreaming();
									activity.audioCacheService.setState(uri, isStreaming ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
									changed = true;
									}
								else if (activity.audioService.isPaused())
									{
									activity.audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
									}
								}
							}
						}
					}
				else
					{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
						{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
							{
							String uri = audioItem.uri;

							if (activity.audioCacheService.hasEntry(uri))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded)
									{
									if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName)))
										{
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
										}
									}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
									{
									if (onWifi && activity.isCachedFilePresent(cacheItem.fileName))
										{
										activity.audioCacheService.setFlag(uri, true);
										}
									else
										{
										activity.audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
										}
									changed = true;
									}
								}
							}
						}
					}
				}
			else if (activity.playlist != null)
				{
				AudioCacheService service = activity.audioCacheService;
				}

			// Wrapped as a Boolean for onPostExecute, which redraws the list only when it is true
			// and the task was not cancelled.
			return Boolean.valueOf(changed);
			}

		@Override
		protected final void onCancelled()
			{
			}

		/**
		 * Runs on the UI thread, so the adapter can be notified directly.
		 */
		@Override
		protected final void onPostExecute(Object result)
			{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}

		}

	/**
	 * Saving here keeps the scroll position and playback state even if the process is killed after
	 * pausing.
	 */
	@Override
	protected void onPause()
		{
		super.onPause();

		savePlaybackState();

		configChanging = false;
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	/**
	 * Cancels the info task and drops the service and track references; onStop has already unbound
	 * the service by this point.
	 */
	@Override
	protected void onDestroy()
		{
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
		}

	/**
	 * Saves the track info state and the refresh and title flags; the dialog's scroll position is
	 * read only while the dialog is showing, otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * -1 means no toolbar color was found, so the controls keep their background; the text color
	 * is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
		{
		if (toolbarColor != -1)
			{
			this.toolbarColor = toolbarColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}

		applyToolbarColors(textColor);
		}

	// -1 means: take the active color from the toolbar theme
	private void applyToolbarColors(int textColor)
		{
		// Example: with -1 and no toolbar theme (resolving gives 0), activeIconColor keeps its
		// previous value, 0xDFFFFFFF at first, and inactiveIconColor copies it. Play, pause,
		// previous, next, title and both times use the active color; the shuffle and repeat
		// indicators the inactive one.
		if (textColor == -1)
			{
			int toolbarTheme = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				{
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
				activeIconColor = textColor;
				}
			}
		else
			{
			activeIconColor = textColor;
			}

		inactiveIconColor = activeIconColor;

		int toolbarTheme = ThemeAttrs.resolveThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			{
			inactiveIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme), activeIconColor);
			}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeIconColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(activeIconColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeIconColor);
		}

	/**
	 * SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE keeps the current
	 * drawable and uses the active color, so the two states differ only in tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
		{
		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeIndicator != null)
			{
			int id = R.drawable.ic_shuffle_black_24dp;
			int color;

			switch (shuffleMode)
				{
				case SEQUENTIAL:
					shuffleModeIndicator.setImageDrawable(getResources().getDrawable(id));
					color = inactiveIconColor;
					break;

				case SHUFFLE:
					color = activeIconColor;
					break;

				default:
					shuffleModeIndicator.setImageDrawable(getResources().getDrawable(id));
					shuffleModeIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}

			shuffleModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * OFF and ALL_TRACKS share the plain repeat drawable and differ in tint; ONE_TRACK switches to
	 * the single-track drawable. The SRC_IN filter after the switch replaces any filter set inside
	 * it.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
		{
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null)
			{
			int color;

			switch (repeatMode)
				{
				case OFF:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;

				case ONE_TRACK:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;

				case ALL_TRACKS:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;

				default:
					repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}

			repeatModeIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this screen's list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
		{
		boolean visible = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			{
			if (!visible)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (!visible)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
			}
		}

	/**
	 * Sends a tone request to SetRingtoneService after checking, in order, that external storage
	 * is mounted, a playlist exists, the index is valid, the item is not a live stream, and, for a
	 * ringtone, that the device has telephony. Each failed check shows its own toast.
	 */
	private void setRingtoneOfItem(int contextMenuItem, int ringtoneType)
		{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			if (playlist != null)
				{
				AudioItem audioItem = playlist.isValidIndex(contextMenuItem) ? playlist.getItem(contextMenuItem) : null;
				if (audioItem != null)
					{
					if (audioItem.type.isLiveStream())
						{
						Toast.makeText(this, (getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType))), Toast.LENGTH_LONG).show();
						}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					else
						{
						String audioFolder = playlist.folder;

						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						setRingtoneIntent.putExtra("com.zenvinia.quranpage30.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Records the request, then checks the storage permission. Without it, a rationale dialog or a
	 * direct request asks with the group id as request code, and onRequestPermissionsResult
	 * continues; with it, the tone is set at once and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int contextMenuItem)
		{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = contextMenuItem;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okay = new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
							// Reads pendingPermissionRequest when the button is pressed, which
							// still holds the group recorded above.
							ActivityCompat.requestPermissions(Audio359265.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
							}

						default:
							{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					}
				};

				showConfirmDialog(message, okay, cancel);
				}
			else
				{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
			}
		else
			{
			switch (requestCode)
				{
				case CONTEXT_MENU_RINGTONE:
					setRingtoneOfItem(contextMenuItem, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_NOTIFICATION:
					setRingtoneOfItem(contextMenuItem, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_ALARM:
					setRingtoneOfItem(contextMenuItem, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
				}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
			}
		}

	/**
	 * Receives fetch results; it clears the fetch state at once and posts the dialog work to
	 * handler, so that work runs on the UI thread whichever thread calls this. The progress dialog
	 * is removed, the text fields are filled and the track info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
		{
		infoTask = null;

		trackInfoItem = null;

		if (handler != null)
			{
			handler.post(new Runnable()
			{
			@Override
			public void run()
				{
				removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

				// ShoutcastInfo.empty() is compared by reference; an empty result shows only the
				// title and no stream section.
				if (info == null || info == ShoutcastInfo.empty())
					{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
					}
				else
					{
					// Layout: title, a blank line, then the info description; the stream section
					// has five lines (status, current and unique listeners, peak, maximum,
					// bitrate) joined by the platform line separator.
					String separator = System.getProperty("line.separator");

					trackInfoTitle = item.title;
					if (info.getDescription().length() > 0)
						trackInfoTitle += separator + separator + info.getDescription();

					String online = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
					String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
					String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
					String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

					trackInfoShoutcast = "";
					trackInfoShoutcast += online + separator;
					trackInfoShoutcast += listeners + separator;
					trackInfoShoutcast += peakListeners + separator;
					trackInfoShoutcast += maxListeners + separator;
					trackInfoShoutcast += bitrate;
					}

				// Artist, album and year are always cleared here, so onPrepareDialog hides those
				// sections; the description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// A fresh dialog starts at the top; a restored one takes the scroll value saved in
				// the bundle instead.
				trackInfoScrollY = 0;

				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.uri);
				}
			});
			}
		}

	/**
	 * Managed dialogs are created once per id and reused; their contents are filled in
	 * onPrepareDialog on each show, and removeDialog forces a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				{
				LayoutInflater factory = LayoutInflater.from(this);

				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
					{
					showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					showingTrackInfo = false;
					}
				}).create();
				}

			case DIALOG_PROGRESS_GETTING_TRACK_INFO:
				{
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next show builds it again and onPrepareDialog starts a new fetch.
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					if (infoTask != null)
						{
						infoTask.cancel(true);
						infoTask = null;

						trackInfoItem = null;

						removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				});
				return gettingTrackInfoDialog;
				}

			default:
				return super.onCreateDialog(id);
			}
		}

	/**
	 * For the info dialog, each section (artist, album, year, stream, description) is shown only
	 * when its text is non-empty. For the progress dialog, preparing starts the fetch, so a dialog
	 * restored after recreation resumes fetching for the saved trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
			{
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					{
					// An empty or missing title shows the track_has_no_title string.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (textView != null)
						{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (textView != null)
						{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (textView != null)
						{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (textView != null)
						{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (textView != null)
						{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable()
							{
							@Override
							public void run()
								{
								scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
							}
						}
					}
				else
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					}
				}
			}
		else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO)
			{
			final AudioItem item = trackInfoItem;
			if (item != null)
				{
				// Live streams use StreamMetadataTask unless this uri last gave an empty result,
				// in which case empty info is shown at once.
				if (item.type.isLiveStream())
					{
					String uri = item.uri;
					if (isNewHtml(uri))
						{
						trackInfoItem = item;

						StreamMetadataTask streamTask = new StreamMetadataTask(new MetadataTaskListener()
						{
						@Override
						public void onResult(ShoutcastInfo result)
							{
							// An empty result records the uri, so later requests skip the fetch.
							if (result == ShoutcastInfo.empty())
								lastBadHtml = uri;
							showTrackInfo(item, result);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[]{uri});
						}
					else
						{
						showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
				else
					{
					trackInfoItem = item;

					// Other items report through Audio359265_MetadataCallback: assets are read
					// through a file descriptor from the app's assets, anything else over the
					// network.
					TrackInfoListener listener = new Audio359265_MetadataCallback(this, item);

					if (item.isAsset())
						{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoTask = assetTask;
						try
							{
							String uri = item.uri;
							String path = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder uses the uri alone.
							String assetPath = path != null && !"".equals(path) ? path + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
						catch (IOException e)
							{
							// When openFd fails no task runs, so the fetch state is cleared here
							// and an error runnable is posted.
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new Audio359265_AssetErrorRunnable(this, item));
							}
						}
					else
						{
						NetworkMetadataTask networkTask = new NetworkMetadataTask(listener);
						infoTask = networkTask;
						networkTask.execute(new String[]{item.uri});
						}
					}
				}
			else
				{
				// The dialog was shown without an item: it is removed and a toast is posted.
				if (handler != null)
					handler.post(new Audio359265_NoTrackRunnable(this));
				}
			}
		}

	/**
	 * False for a null uri and for the uri stored in lastBadHtml, true otherwise.
	 */
	private boolean isNewHtml(String uri)
		{
		boolean isNewHtml = uri != null && !(uri.equals(lastBadHtml));
		return isNewHtml;
		}

	/**
	 * Null and empty messages are ignored; the toast is created on first use and reused.
	 */
	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			if (toast == null)
				toast = Toast.makeText(Audio359265.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/**
	 * Maps the three RingtoneManager types to display strings; any other type throws
	 * IllegalArgumentException.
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

		String typeName = getString(resId);
		return typeName;
		}

	/**
	 * Updates position and time text once per second while playing. It stops rescheduling when
	 * playback stops, the service reference is null or seekBar is null, which onStop arranges.
	 */
	private Runnable progressUpdater = new Runnable()
			{
			@Override
			public void run()
				{
				if (audioService != null)
					{
					if (seekBar != null)
						{
						int position = audioService.getPosition();
						String posText = "";
						if (position != -1)
							{
							seekBar.setProgress(position);
							posText = TimeFormatter.format(position);
							}
						else
							{
							seekBar.setProgress(position);
							posText = "0:00";
							}
						setCurrentTimeText(posText);

						if (audioService.isPlaying())
							// run again in 1s
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			};
	}
