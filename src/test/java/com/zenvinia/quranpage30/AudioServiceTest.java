/*
 * Drives AudioService under Robolectric through the start intents the app sends and checks the
 * local broadcasts it emits. setUp gives every media source a 60-second duration with no
 * preparation delay, registers one receiver that turns each broadcast into a short string in
 * received, and creates the service once. The tests then set a playlist, call send or
 * startCommand, run the main looper and compare take() or tracks() against expected sequences. The
 * receiver and the service's callbacks run on the main looper, so every command is followed by an
 * idle before its broadcasts are read.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by the service's actions, extras and broadcast names, and by the screen class
	 * names.
	 */
	private static final String P = "com.zenvinia.quranpage30.";
	/**
	 * Fully qualified screen class; it serves as the playlist id and as the class the notification
	 * tap must open.
	 */
	private static final String SCREEN = P + "Audio359257";

	private final Application app = RuntimeEnvironment.getApplication();
	/** "STATE:Playing", "TEXT:Verse 203", "ERROR:...", "POSITION:1000", "TRACK". */
	private final List<String> received = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private int startId;

	@Before
	public void setUp() {
		// MediaInfo(60_000, 0) gives every data source a 60000 ms duration and no preparation
		// delay, which is why playToTheEnd idles exactly 60 seconds to complete one track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Maps each action to one entry, checking from most to least specific; anything
				// left over is TRACK_CHANGED, recorded as plain TRACK. A position broadcast
				// missing its extra shows as POSITION:-1.
				received.add(action.endsWith("STATE_CHANGED") ? "STATE:" + intent.getStringExtra(P + "extra.STATE")
						: action.endsWith("POSITION_CHANGED") ? "POSITION:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
						: action.endsWith("TEXT_CHANGED") ? "TEXT:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
						: action.endsWith("ERROR") ? "ERROR:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE") : "TRACK");
			}
		}, filter);
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The tests need the AudioService instance itself, taken from the binder's
		// serviceReference; the cast is needed because ServiceBinder is generic.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
	}

	@After
	public void tearDown() {
		// Destroys the service created in setUp so no playback carries into the next test.
		controller.destroy();
	}

	/** Audio359257's list as the screen builds it from its four arrays. */
	private Playlist screenPlaylist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withTracks(app,
				R.array.Audio359257_track_files, R.array.Audio359257_track_titles,
				R.array.Audio359257_track_descriptions, R.array.Audio359257_track_types);
		// Key and id are set the same way for every test; the id SCREEN is what the notification's
		// target and a PLAYLIST_ID extra are compared against.
		builder.key = "Audio359257/playlist_827162_698072_359257";
		builder.id = SCREEN;
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends no TRACK_INDEX extra, as pause, stop, next and previous use.
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		// Each command gets a fresh start id from the counter, starting at 1, and the looper is
		// then idled so the resulting broadcasts are in received before the caller reads them.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts received since the last call, positions left out. */
	private List<String> take() {
		List<String> taken = new ArrayList<>();
		for (String broadcast : received) {
			// Position ticks are dropped because their number depends on how far the clock has
			// run, so the remaining sequence is the same in every run.
			if (!broadcast.startsWith("POSITION")) {
				taken.add(broadcast);
			}
		}
		// Clearing makes each call return only what arrived after the previous one.
		received.clear();
		return taken;
	}

	@Test
	public void playsAnAssetTrackInTheForegroundWithANotificationOpeningTheScreen() {
		service.setPlaylist(screenPlaylist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 1);

		// Index 1 is the second track, Verse 204: the service announces the track change and its
		// text before going through Preparing to Playing.
		assertEquals(Arrays.asList("TRACK", "TEXT:Verse 204", "STATE:Preparing", "STATE:Playing"), take());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The tap intent is read from the notification's PendingIntent; it must name the screen
		// class and carry fromNotification set to true.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesResumesTheSameTrackAndStops() {
		service.setPlaylist(screenPlaylist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 0);
		// Discards the start-up broadcasts so only the three transitions below are compared.
		take();

		send(service.getPauseAction(), -1);
		// Playing the index already loaded after a pause resumes it: the expected list has no
		// TRACK, TEXT or Preparing for this step.
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);

		assertEquals(Arrays.asList("STATE:Paused", "STATE:Playing", "STATE:Stopped"), take());
		assertTrue(service.isStopped());
	}

	/** The now-playing texts and Stopped states received since the last take(). */
	private List<String> tracks() {
		List<String> tracks = new ArrayList<>();
		for (String broadcast : take()) {
			if (broadcast.startsWith("TEXT:") || broadcast.equals("STATE:Stopped")) {
				tracks.add(broadcast);
			}
		}
		return tracks;
	}

	private void playToTheEnd() {
		// Sixty seconds of main-looper time matches the 60000 ms duration set in setUp, so the
		// current track reaches its end and completion follows the repeat mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
	}

	@Test
	public void nextAndPreviousSkipAndCompletionFollowsTheRepeatMode() {
		service.setPlaylist(screenPlaylist(Playlist.RepeatMode.ONE_TRACK));
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		send(service.getPrevAction(), -1);
		playToTheEnd();
		// Traced under ONE_TRACK: play 0 gives Verse 203, next gives 204, next gives 205-206,
		// previous returns to 204, and completing 204 repeats it, so manual skips move while
		// completion stays on one track.
		assertEquals(Arrays.asList("TEXT:Verse 203", "TEXT:Verse 204", "TEXT:Verses 205-206 (download)",
				"TEXT:Verse 204", "TEXT:Verse 204"), tracks());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 4 is the last track; under ALL_TRACKS its completion wraps to index 0, Verse 203,
		// while under OFF below it ends in Stopped.
		send(service.getPlayAction(), 4);
		playToTheEnd();
		assertEquals(Arrays.asList("TEXT:Weekly lessons (podcast)", "TEXT:Verse 203"), tracks());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 4);
		playToTheEnd();
		assertEquals(Arrays.asList("TEXT:Weekly lessons (podcast)", "STATE:Stopped"), tracks());
	}

	@Test
	public void seekingMovesThePositionTheServiceBroadcasts() {
		service.setPlaylist(screenPlaylist(Playlist.RepeatMode.OFF));
		send(service.getPlayAction(), 0);
		service.seekTo(30_000);
		// Clearing here keeps everything broadcast before the one-second wait out of the exact
		// comparison.
		received.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After seeking to 30000 ms, one second of looper time yields exactly one position
		// broadcast: 30000 + 1000 = 31000.
		assertEquals(Arrays.asList("POSITION:31000"), received);
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		Playlist playlist = screenPlaylist(Playlist.RepeatMode.OFF);
		// Makes opening the data source for track 2's URI throw IOException in the shadow player,
		// so playing that index cannot start.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("unreachable"));
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 2);
		List<String> broadcasts = take();
		// Only the last two broadcasts are compared, since the track change and text before them
		// vary; the error message names the track's now-playing text.
		assertEquals(Arrays.asList("STATE:Stopped", "ERROR:Unable to play Verses 205-206 (download)"),
				broadcasts.subList(broadcasts.size() - 2, broadcasts.size()));
	}

	@Test
	public void aPlayForAnotherListLoadsItAndPlaysOnceItArrives() throws Exception {
		// The explicit intent the service is expected to fire at the screen's playlist manager
		// when the requested list isn't loaded.
		Intent load = new Intent(P + "Audio359257.PlaylistManager.action.LOAD").setClassName(app, SCREEN + "_PlaylistManager");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", SCREEN)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
		// No playlist has been set; the play names playlist SCREEN and carries the load
		// PendingIntent, and the first service started afterwards must be the manager with the
		// LOAD action.
		controller.withIntent(play).startCommand(0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		// onPlaylistLoaded is static and is called from a separate thread; the join and the idle
		// afterwards let whatever it handed to the main thread run before the broadcasts are read.
		Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(screenPlaylist(Playlist.RepeatMode.OFF)));
		worker.start();
		worker.join();
		idle();
		// Once the list arrives the deferred play of index 1 runs, giving the same sequence as a
		// direct play, and the service's playlist is the one loaded.
		assertEquals(Arrays.asList("TRACK", "TEXT:Verse 204", "STATE:Preparing", "STATE:Playing"), take());
		assertEquals(SCREEN, service.getPlaylist().id);
	}
}
