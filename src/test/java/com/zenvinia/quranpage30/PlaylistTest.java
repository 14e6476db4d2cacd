/*
 * Exercises Playlist on its own: index movement under the repeat and shuffle modes, the three ways
 * two lists are compared, saving and loading through PlaylistLoader, and building an expanded list
 * with PlaylistExpander. Lists are built from the Audio359257 resource arrays, five tracks with a
 * podcast last, and only their key varies, which the tests show decides the folder and the sameAs
 * result.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String KEY = "Audio359257/playlist_827162_698072_359257";
	private static final String ID = "com.zenvinia.quranpage30.Audio359257";
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Id and tracks are the same for every list built here.
	 */
	private Playlist screenList(String key) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
		builder.key = key;
		builder.id = ID;
		return builder.withTracks(ctx, R.array.Audio359257_track_files, R.array.Audio359257_track_titles,
				R.array.Audio359257_track_descriptions, R.array.Audio359257_track_types).build();
	}

	@Test
	public void advancingFollowsTheRepeatAndShuffleModes() {
		Playlist list = screenList(KEY);
		list.setCurrentIndex(3);
		// Traced on five tracks: completion at 3 moves to 4; ONE_TRACK keeps 4; a MANUAL advance
		// ignores ONE_TRACK and wraps to 0; previous from 0 wraps to 4; ALL_TRACKS completion at 4
		// wraps to 0; OFF completion at 4 gives -1 and no current item.
		list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(4, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(4, list.getCurrentIndex());
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.moveToPrevious();
		assertEquals(4, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(4);
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(-1, list.getCurrentIndex());
		assertNull(list.getCurrentItem());

		// Shuffled, a full round in play order visits every track once and comes back.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Advancing size times from index 2 must visit all five indices and land back on 2, so the
		// shuffled play order forms one cycle over the tracks.
		list.shuffle();
		list.setCurrentIndex(2);
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < list.size(); i++) {
			list.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
			visited.add(list.getCurrentIndex());
		}
		assertEquals(list.size(), visited.size());
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void theThreeComparisonsAreKeptApart() {
		Playlist shown = screenList(KEY);
		Playlist copy = screenList(KEY);
		assertTrue(copy.sameAs(shown));
		assertTrue(copy.hasSameOrder(shown));
		// isEqualTo is false for two lists built alike but true for a list against itself, while
		// sameAs and hasSameOrder compare content.
		assertFalse(copy.isEqualTo(shown));
		assertTrue(shown.isEqualTo(shown));
		do {
			// Reshuffles until the order actually differs, then checks that sameAs ignores order;
			// with five tracks a shuffle can repeat the same order, hence the loop.
			copy.shuffle();
		} while (copy.hasSameOrder(shown));
		assertTrue(copy.sameAs(shown));
		// The same tracks and id under another key are not the same list, and null is never the
		// same.
		assertFalse(screenList("Audio359265/playlist").sameAs(shown));
		assertFalse(shown.sameAs(null));
	}

	@Test
	public void aSavedPlaylistLoadsBackAndAMissingFileIsNotFound() throws Exception {
		Playlist saved = screenList(KEY);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffle();
		saved.setCurrentIndex(2);
		// Taken before saving, so the loader's timestamp must be at least this.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(ctx, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(ctx, "list.json");
		Playlist loaded = loader.getPlaylist(ctx);
		assertTrue(loader.timestamp >= before);
		assertTrue(loaded.sameAs(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals("Audio359257", loaded.folder);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		// Track 3 comes back with a live-stream type, so the type survives the round trip.
		assertTrue(loaded.getItem(3).type.isLiveStream());
		// No list.json.tmp is left beside the saved file.
		assertFalse(new File(ctx.getFilesDir(), "list.json.tmp").exists());

		try {
			// Loading a file that doesn't exist must throw FileNotFoundException; reaching the
			// next line fails the test.
			new Playlist.PlaylistLoader().load(ctx, "missing.json");
			throw new AssertionError("loaded a missing file");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void expandingReplacesThePodcastByItsEpisodes() throws Exception {
		// The podcast feed and its episodes come from the local media server.
		stubs.MediaServer.start(new File("stubs/media"));
		String[] files = ctx.getResources().getStringArray(R.array.Audio359257_track_files);
		String[] titles = ctx.getResources().getStringArray(R.array.Audio359257_track_titles);
		String[] descriptions = ctx.getResources().getStringArray(R.array.Audio359257_track_descriptions);
		String[] types = ctx.getResources().getStringArray(R.array.Audio359257_track_types);
		Playlist expanded = new Playlist.PlaylistExpander(ID, KEY).addTracks(files, titles, descriptions, types).build();

		// isExpandable checks the type and file arrays and must answer yes for this screen, whose
		// list holds a podcast.
		assertTrue(Playlist.isExpandable(ctx, R.array.Audio359257_track_types, R.array.Audio359257_track_files));
		assertEquals(6, expanded.size());
		Playlist plain = screenList(KEY);
		// The four tracks before the podcast come through unchanged in content and type.
		for (int i = 0; i < 4; i++) {
			assertTrue(AudioItem.areSame(plain.getItem(i), expanded.getItem(i)));
			assertEquals(plain.getItem(i).type, expanded.getItem(i).type);
		}
		assertEquals("Lesson 1", expanded.getItem(4).title);
		assertEquals("http://localhost:8765/Audio359257/episode2.wav", expanded.getUri(5));
		// Expanded episodes are remote files that can be cached.
		assertTrue(expanded.getItem(5).isCacheable());
		assertEquals("Audio359257", expanded.folder);

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(ID, KEY);
		// Cancelling before addTracks makes build return null instead of a list.
		cancelled.cancel();
		assertNull(cancelled.addTracks(files, titles, descriptions, types).build());
	}
}
