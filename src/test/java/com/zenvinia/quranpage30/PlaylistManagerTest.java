/*
 * Runs the load, save, expand and cancel jobs of each of the five screen-specific playlist
 * managers, one parameter row per screen. The managers differ in class name, action prefix and the
 * names of their static members, so tests resolve the class by name, invoke static methods
 * reflectively through call, and run onHandleIntent directly on the test thread before idling the
 * main looper to collect local broadcasts. The static slot reached through setter and getter holds
 * the playlist a job works on or produces, and the shared preferences named after the prefix carry
 * the status the screens read.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The five playlist managers' jobs, each run through the manager's own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra names are shared by all managers, unlike action and broadcast names, which carry the
	 * screen in prefix.
	 */
	private static final String EXTRA = "com.zenvinia.quranpage30.PlaylistManager.extra.";

	/** Each manager's own names for the static slot and the two combined status checks. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Columns in order: screen name, static slot setter, its getter, and the loading and
		// saving checks used when tracing the status preferences.
		return Arrays.asList(new Object[][] {
				{"Audio359257", "setLoadedPlaylist", "getLoadedPlaylist", "isLoadingOrExpanding", "isSavingOrExpanding"},
				{"Audio359265", "setLastPlaylist", "getLastPlaylist", "isLoading", "isSaving"},
				{"Audio359285", "setCurrentPlaylist", "getCurrentPlaylist", "isLoading", "isSaving"},
				{"Audio359302", "setLastPlaylist", "getLastPlaylist", "isLoadingOrExpanding", "isSavingOrExpanding"},
				{"Audio359303", "setCurrentPlaylist", "getCurrentPlaylist", "isLoadingOrExpanding", "isSavingOrExpanding"}});
	}

	private final String screen;
	private final String setter;
	private final String getter;
	private final String loading;
	private final String saving;
	private final String prefix;
	private final String file;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private Class<? extends IntentService> manager;

	public PlaylistManagerTest(String screen, String setter, String getter, String loading, String saving) {
		this.screen = screen;
		this.setter = setter;
		this.getter = getter;
		this.loading = loading;
		this.saving = saving;
		// For Audio359257 this gives com.zenvinia.quranpage30.Audio359257.PlaylistManager., which
		// precedes action., broadcast. and, without its final dot, names the preferences.
		prefix = "com.zenvinia.quranpage30." + screen + ".PlaylistManager.";
		// Each screen keeps its list in its own file, e.g. Audio359257_playlist.json.
		file = screen + "_playlist.json";
	}

	@Before
	public void receiveTheBroadcasts() throws Exception {
		// asSubclass fails the setup at once if the named class isn't an IntentService.
		manager = Class.forName("com.zenvinia.quranpage30." + screen + "_PlaylistManager").asSubclass(IntentService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Stores the broadcast name after the prefix, with the STATUS extra appended when
				// present, e.g. PLAYLIST_NOT_LOADED NOT_FOUND.
				received.add(intent.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	/** Calls one of the manager's static methods. */
	private Object call(String name, Object... args) {
		try {
			// Matches by name and argument count only and invokes on null, so the target must be
			// static and unique for its argument count; reflection failures surface as
			// AssertionError.
			for (Method method : manager.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(null, args);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no method " + name);
	}

	private List<String> run(Intent intent) throws Exception {
		// Creates a new service instance for each run.
		return run(Robolectric.buildIntentService(manager, intent).create().get(), intent);
	}

	private List<String> run(IntentService service, Intent intent) throws Exception {
		received.clear();
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// onHandleIntent is invoked directly on the test thread instead of the IntentService
		// worker, so the job has finished when invoke returns; the idle then delivers the local
		// broadcasts, which LocalBroadcastManager posts to the main looper.
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The live list is returned, so callers must compare it before the next run clears it.
		return received;
	}

	private Intent intent(String action) {
		// FILENAME is put on every hand-built intent so each job works on this screen's file.
		return new Intent(prefix + "action." + action, null, ctx, manager).putExtra(EXTRA + "FILENAME", file);
	}

	private Intent loadIntent() {
		// The manager's own factory, used where the test needs exactly the load intent it builds.
		return (Intent) call("createLoadIntent", ctx, file);
	}

	/** The empty list the screen hands over before EXPAND: its key and id. */
	private Playlist template() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
		builder.key = screen + "/playlist";
		builder.id = "com.zenvinia.quranpage30." + screen;
		return builder.build();
	}

	private Intent expandIntent() throws Exception {
		// Expanding fetches the podcast's episodes from the local server, so it is started before
		// the intent is used.
		stubs.MediaServer.start(new File("stubs/media"));
		// The empty template goes into the slot first; EXPAND fills it from the resource arrays
		// named below.
		call(setter, template());
		Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		String[] arrays = {"files", "titles", "descriptions", "types"};
		for (int i = 0; i < extras.length; i++) {
			// Array ids are looked up by name, e.g. Audio359257_track_files; getIdentifier returns
			// 0 for a name that doesn't exist.
			intent.putExtra(EXTRA + extras[i] + "_RES_ID",
					ctx.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", ctx.getPackageName()));
		}
		return intent;
	}

	@Test
	public void aFreshFileLoadsIntoTheStaticSlot() throws Exception {
		Playlist saved = template();
		new Playlist.PlaylistLoader(saved).save(ctx, file);
		// Clearing the slot shows that the playlist read back comes from the file.
		call(setter, (Object) null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent()));
		assertTrue(saved.sameAs((Playlist) call(getter)));
	}

	@Test
	public void aMissingFileIsNotFoundAndAnUnreadableOneAnError() throws Exception {
		// With no file at all the status is NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(loadIntent()));
		try (java.io.OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
			// A lone brace is unparsable JSON, so the same load now fails with ERROR_LOADING,
			// which readStatus also returns afterwards.
			out.write("{".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(loadIntent()));
		assertEquals(PlaylistStatus.ERROR_LOADING, call("readStatus", ctx));
	}

	@Test
	public void aFileOlderThanTheMaximumAgeIsStaleAndZeroIsNoLimit() throws Exception {
		new Playlist.PlaylistLoader(template()).save(ctx, file);
		File json = ctx.getFileStreamPath(file);
		String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
		// Rewrites the saved time to 1 ms after the epoch so the file is far older than any age
		// limit.
		Files.write(json.toPath(), text.replaceFirst("\"savedDateTime\":\\d+", "\"savedDateTime\":1").getBytes("UTF-8"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD")));
		// The plain LOAD intent, carrying only FILENAME, rejects the old file as STALE, while the
		// intent from createLoadIntent loads it, so the two differ in the age they accept.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(loadIntent()));
	}

	@Test
	public void expandingReplacesThePodcastByItsEpisodesAndSavesTheList() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
		Playlist expanded = (Playlist) call(getter);
		// The five screen tracks become six: the podcast at index 4 is replaced by its two
		// episodes, Lesson 1 at 4 and episode2.wav at 5.
		assertEquals(6, expanded.size());
		assertEquals("Lesson 1", expanded.getItem(4).title);
		assertEquals("http://localhost:8765/" + screen + "/episode2.wav", expanded.getUri(5));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Reading the file back checks that SAVE_AFTER_EXPANDING wrote the expanded list, and that
		// its folder is the key's part before the slash.
		loader.load(ctx, file);
		assertEquals(6, loader.getPlaylist(ctx).size());
		assertEquals(screen, loader.getPlaylist(ctx).folder);
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
		Intent expand = expandIntent();
		IntentService service = Robolectric.buildIntentService(manager, expand).create().get();
		// The CANCEL reaches the same instance through onStartCommand before the expand is handled
		// on it; the expand then reports a single cancellation error and no EXPANDED or SAVED.
		service.onStartCommand(intent("CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(service, expand));
	}

	@Test
	public void savingWritesTheStaticSlotAndNothingToSaveIsAnError() throws Exception {
		call(setter, template());
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE")));
		assertTrue(ctx.getFileStreamPath(file).exists());
		call(setter, (Object) null);
		// With the slot empty there is nothing to write, reported as ERROR with status
		// ERROR_SAVING.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));
	}

	@Test
	public void eachStepWritesTheStatusTheScreensRead() throws Exception {
		List<String> seen = new ArrayList<>();
		// Each preference change records readStatus, isExpanding and this manager's loading and
		// saving checks, in that order.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(call("readStatus", ctx)
				+ " " + call("isExpanding", ctx) + " " + call(loading, ctx) + " " + call(saving, ctx));
		ctx.getSharedPreferences("com.zenvinia.quranpage30." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(listener);
		run(expandIntent());
		run(loadIntent());
		// Expected for every manager alike: EXPANDING counts as loading and saving, SAVING only as
		// saving, LOADING only as loading, and the settled states EXPANDED, SAVED and FRESH report
		// all false.
		assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
				"SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
	}
}
