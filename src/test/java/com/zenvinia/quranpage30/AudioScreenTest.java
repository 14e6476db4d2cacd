/*
 * Parameterized Robolectric tests that run the same scenarios against each of five audio screens,
 * driving each screen through its real lifecycle. setUp starts a stub media server, gives every
 * media player a 60-second duration, resets the audio cache, and creates a ServiceHost. The screen
 * starts its services through the ServiceHost, and they do nothing until run() executes them, so
 * the helpers that act on the screen call run() afterwards. Track titles, files, descriptions and
 * the screen title are looked up by the screen's simple name, so each test works for every screen
 * without changes.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every job of the audio screens, driven as Android runs a screen: opened from the launcher, taps,
 * menus and context menus, the services it starts run by the test in Android's stead. The same
 * tests run for every screen (they share layouts, ids, menu and intents).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * started() appends the screen's simple name and ".PlaylistManager.action." to this prefix to
	 * build the action it looks for.
	 */
	private static final String P = "com.zenvinia.quranpage30.";
	// context menu groups, the same in every screen
	private static final int NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11,
			DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, RESTART = 18, DELETE_DOWNLOAD = 19;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// One Object[] per screen; the "{0}" in the name puts the class into each test's name.
		return Arrays.asList(new Object[][] {{Audio359257.class}, {Audio359265.class}, {Audio359285.class}, {Audio359302.class}, {Audio359303.class}});
	}

	private final Class<? extends Activity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Receives the services the screen starts: run() executes them, get() returns a running one,
	 * and started records their intents.
	 */
	private ServiceHost host;
	/**
	 * Stays null when a test never launches a screen, which tearDown checks before winding it
	 * down.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Read from the screen's _track_titles and _track_files arrays; index i matches row i for the
	 * first four rows.
	 */
	private String[] titles, files;

	public AudioScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// Serves the stubs/media directory before every test; the remote-track, download and
		// stream tests depend on it answering.
		stubs.MediaServer.start(new File("stubs/media"));
		// Every data source reports 60,000 ms, so time_total reads "1:00" and a drag to the middle
		// of the bar lands at 30 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// Puts null under audio_cache.dat before every test, so each test begins from the same
		// cache state.
		AudioCacheService.putCache("audio_cache.dat", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new ServiceHost();
		titles = array("titles");
		files = array("files");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// The screen is wound down through pause, stop and destroy before the host destroys
			// its services.
			controller.pause().stop().destroy();
		}
		host.destroy();
	}

	private void run() {
		host.run();
	}

	private static void idle() {
		// Runs the posted main-thread tasks without advancing the clock; idleFor is used where
		// time must pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen from the launcher's list, and lets its services load its playlist. */
	private void open() {
		launch();
		run();
	}

	private void launch() {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The launcher entry is found by the text of the <Screen>_activity_title string and then
		// clicked.
		String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(title)) {
				shadowOf(list).performItemClick(i);
			}
		}
		// The screen is built from the intent the launcher started, so it gets the same extras as
		// when opened by hand; setup() runs it through create, start and resume.
		controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
	}

	private void reopen() {
		// The new screen is opened from the launcher again, and on this second opening the tests
		// expect LOAD instead of EXPAND.
		controller.pause().stop().destroy();
		open();
	}

	private void rotate() {
		// "+land" adds the landscape qualifier; configurationChange recreates the activity, which
		// is why activity is fetched again.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		activity = controller.get();
		run();
	}

	private String[] array(String name) {
		// For example, name "files" on Audio359257 resolves the array Audio359257_track_files.
		return app.getResources().getStringArray(app.getResources().getIdentifier(
				screen.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		run();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		run();
	}

	/** The row at this position of the list, scrolled into view. */
	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Rows outside the viewport have no view, so scrolling and then idling creates one before
		// findViewByPosition looks it up.
		list.scrollToPosition(position);
		idle();
		return list.getLayoutManager().findViewByPosition(position);
	}

	private TextView rowTitle(int position) {
		return row(position).findViewById(R.id.row_title);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// The loop counts adapter items rather than children, so rows off screen are scrolled in
		// one at a time by rowTitle.
		for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			rows.add(rowTitle(i).getText().toString());
		}
		return rows;
	}

	/** Long-presses the row and picks the entry of this group in its context menu (the services are not run). */
	private void context(int position, int group) {
		row(position).performLongClick();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by group because each entry's item id is only the row position;
			// the first entry of that group is picked.
			if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + group);
	}

	/** Answers the dialog shown last with its positive button. */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The system setting "Modify system settings" for this app. */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field yields null, which lets tests assert that a field is absent, for example
		// artist_text for an asset.
		return view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	private AudioService player() {
		return host.get(AudioService.class);
	}

	private void assertPlaying(int track) {
		// Checks the service, the now-playing title, and that the pause button has replaced the
		// play button.
		assertTrue(player().isPlaying());
		assertEquals(titles[track], player().getCurrentItem().title);
		assertEquals(titles[track], text(R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	private boolean started(String managerAction) {
		// For Audio359257 and "LOAD" this is P + "Audio359257.PlaylistManager.action.LOAD".
		String action = P + screen.getSimpleName() + ".PlaylistManager.action." + managerAction;
		return host.started.stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	private static boolean spinning(View view) {
		// The exact class check leaves out ProgressBar subclasses such as the seek bar, which is
		// always shown and would otherwise always count as spinning.
		if (view.getClass() == ProgressBar.class && view.isShown()) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (spinning(((ViewGroup) view).getChildAt(i))) return true;
		}
		return false;
	}

	@Test
	public void listsItsTracksWithThePodcastExpandedThenLoadsTheSavedListAndRefreshes() {
		open();
		// The first four titles, then the podcast row expanded into its two lessons, give six rows
		// in all.
		List<String> tracks = new ArrayList<>(Arrays.asList(titles).subList(0, 4));
		tracks.addAll(Arrays.asList("Lesson 1", "Lesson 2"));
		assertEquals(tracks, rows());
		assertTrue(started("EXPAND"));

		// Clearing the list separates the intents of the reopened screen from those of the first
		// opening.
		host.started.clear();
		reopen();
		assertEquals(tracks, rows());
		assertTrue(started("LOAD"));
		assertFalse(started("EXPAND"));

		// Not menu(): the spinner must be checked before run() lets the services finish the
		// refresh.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(spinning(activity.getWindow().getDecorView()));
		run();
		assertFalse(spinning(activity.getWindow().getDecorView()));
		assertTrue(started("EXPAND"));
		assertEquals(tracks, rows());

		menu(R.id.goto_current_track);
		// Nothing has played yet, so asking for the current track only shows a toast.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playsByRowPlayButtonAndContextMenuThenPausesResumesStopsAndSkips() {
		open();
		tap(R.id.play);
		assertPlaying(0);
		assertEquals("1:00", text(R.id.time_total));
		// Advancing the clock by two seconds lets the screen's periodic updates move the seek bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

		row(1).performClick();
		run();
		assertPlaying(1);
		context(2, PLAY);
		run();
		assertPlaying(2);

		tap(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertPlaying(2);

		tap(R.id.next);
		assertPlaying(3);
		tap(R.id.prev);
		assertPlaying(2);

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		tap(R.id.next);
		// After stop, next makes row 3 current and labels it with audio_row_playing, while row 2
		// returns to its plain title.
		assertEquals(app.getString(R.string.audio_row_playing, titles[3]), rowTitle(3).getText().toString());
		assertEquals(titles[2], rowTitle(2).getText().toString());
	}

	@Test
	public void seeksWhereTheSeekBarIsDragged() {
		open();
		tap(R.id.play);
		View bar = activity.findViewById(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down and an up at the centre of the bar: half of 60,000 ms is 30,000 ms, so the
			// test expects 30 s and "0:30".
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
		}
		idle();
		assertEquals(30, player().getPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndColoursAndPersist() {
		open();
		ImageView play = activity.findViewById(R.id.play);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		// While shuffle is off its icon has a different tint from the play button; turning it on
		// gives it the same tint.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

		// Parallel arrays: index i is the state after i+1 taps, cycling ONE_TRACK, ALL_TRACKS,
		// OFF, and only the two modes that are not OFF share the play button's tint.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		for (int i = 0; i < modes.length; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player().getRepeatMode());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(modes[i] != Playlist.RepeatMode.OFF, play.getColorFilter().equals(repeat.getColorFilter()));
		}
		// After the cycle ends at OFF, the menu sets single repeat directly; the reopened screen
		// must show both modes as saved.
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

		reopen();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		ImageView reopened = activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(reopened.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sharesTheCurrentTrackAndARowAsText() {
		open();
		tap(R.id.play);
		menu(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.listening_to, titles[0]), send.getStringExtra(Intent.EXTRA_TEXT));

		context(2, SHARE);
		send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing a row adds its file after the title with a space, while sharing the current
		// track from the menu sends the title alone.
		assertEquals(app.getString(R.string.listening_to, titles[2] + " " + files[2]), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void showsTrackInfoOfAnAssetARemoteFileAndTheLiveStream() {
		open();
		context(0, TRACK_INFO); // the host reads no tags from the asset: title and description only
		run();
		assertEquals(titles[0], dialogText(R.id.title_text));
		assertEquals(array("descriptions")[0], dialogText(R.id.description_text));
		assertEquals(null, dialogText(R.id.artist_text));

		// the host reads the remote file's tags
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(files[2]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		reopen(); // Robolectric prepares a managed dialog only when it creates it: a new screen creates it anew
		context(2, TRACK_INFO);
		run();
		assertEquals(titles[2], dialogText(R.id.title_text));
		assertEquals("Reciter", dialogText(R.id.artist_text));

		reopen();
		context(3, TRACK_INFO);
		run();
		assertTrue(dialogText(R.id.title_text).startsWith(titles[3]));
		// The live row's dialog includes the metadata_max_listeners line formatted with 100.
		assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_max_listeners, 100)));

		// a stream whose server does not answer: title and description only
		reopen();
		((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = "http://localhost:1/stream";
		context(3, TRACK_INFO);
		run();
		assertTrue(dialogText(R.id.title_text).startsWith(titles[3]));
		assertEquals(null, dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setsASoundOnceWritingSettingsIsAllowedButNoLiveStream() {
		open();
		// With writing denied, the sound request first shows a dialog, and OK opens
		// ACTION_MANAGE_WRITE_SETTINGS.
		writeSettings(AppOpsManager.MODE_ERRORED);
		context(0, NOTIFICATION);
		ok();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Coming back with RESULT_OK after writing is allowed lets the screen finish setting the
		// notification sound once the host runs.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// The live stream cannot become the alarm sound, so the screen only shows a toast.
		context(3, ALARM);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsAndPlaysDeletesAndCancelsThroughTheCacheService() {
		open();
		context(2, DOWNLOAD_AND_PLAY);
		run();
		AudioCacheService cache = host.get(AudioCacheService.class);
		// The cache service maps the remote URL to its local file, which must exist after the
		// download and be gone after the delete.
		File file = new File(cache.getFilePath(files[2]));
		assertTrue(cache.getItem(files[2]).downloaded);
		assertTrue(file.exists());
		assertPlaying(2);

		context(2, DELETE_DOWNLOAD);
		run();
		assertFalse(file.exists());

		context(2, DOWNLOAD);
		// With no run() between the two calls, the download is still queued when the cancel is
		// chosen; the test then looks for FileDownloader.ACTION_CANCEL among the started intents.
		context(2, CANCEL_DOWNLOAD);
		run();
		assertTrue(host.started.stream().anyMatch(i -> FileDownloader.ACTION_CANCEL.equals(i.getAction())));
	}

	@Test
	public void restartSeeksThePlayingRowToItsStart() {
		open();
		tap(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(player().getPosition() >= 5000);
		// Row 0 is the current track after tap(R.id.play), and the restart entry is offered on the
		// current row.
		context(0, RESTART);
		run();
		assertTrue(player().getPosition() < 1000);
	}

	@Test
	public void rotationKeepsTheTrackInfoAndTheNowPlayingTitle() {
		open();
		tap(R.id.play);
		context(1, TRACK_INFO);
		run();
		rotate();
		// The track-info dialog outlives the recreation and still shows row 1, while the
		// now-playing title stays on track 0.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(titles[1], dialogText(R.id.title_text));
		assertEquals(titles[0], text(R.id.track_title));
	}

	@Test
	public void reportsANextWithoutItsListAndAPermissionAnswerForAnItemNoLongerKnown() {
		// launch() without run() leaves the playlist unloaded, so next reports error_no_playlist.
		launch();
		activity.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		run();
		context(0, ALARM);
		// Choosing the alarm entry asked for storage permission, and its request code is kept for
		// the answer.
		int request = shadowOf(activity).getLastRequestedPermission().requestCode;
		// The permission answer reaches the recreated screen, and the test expects
		// error_could_not_get_selected_item because the item chosen before rotating is no longer
		// known.
		rotate();
		activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}
}
