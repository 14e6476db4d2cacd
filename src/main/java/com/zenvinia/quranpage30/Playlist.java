/*
 * Holds a screen's tracks with a cursor and shuffle and repeat modes, and makes such lists three
 * ways: PlaylistBuilder from parallel string-array resources, PlaylistExpander on a worker thread
 * that also turns podcast feeds into episodes, and PlaylistLoader from a JSON file that it can
 * also write back. currentIndex indexes items (or is -1 for none), while order maps play positions
 * to item indexes; advance and moveToPrevious translate between the two through playPosition and
 * moveToPosition. Expander and loader share the LoaderState enum and keep it in volatile fields,
 * so another thread can watch or cancel them; the expander's build yields null unless expansion
 * finished uncancelled.
 */
package com.zenvinia.quranpage30;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its cursor and play modes. The items keep the order they are
 * shown in; shuffling changes only the play order that advance and moveToPrevious follow.
 */
public class Playlist {

	/**
	 * SEQUENTIAL steps through items in shown order; SHUFFLE steps through the order list instead.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Read by advance only when a track completes: ONE_TRACK repeats it, ALL_TRACKS wraps at the
	 * end, OFF stops there.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track. TRACK_COMPLETED: the player finished one. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** The screen's class name. */
	public String id;
	/** The playlist key, "folder/name". */
	public String name;
	/** The key's part before '/': the assets folder of the asset tracks. */
	public String folder;
	public String title;
	public String description;
	public String author;
	public String category;
	public String imageUrl;
	public String baseUrl;
	public String trackFormat;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/**
	 * Left for the player to set; save does not write it, so a loaded list starts Stopped again.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Keeps the shown order; within this class only the constructor fills it.
	 */
	private final List<AudioItem> items;
	/** Item indexes in play order. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * An index into items, not into order; -1 means no current track.
	 */
	private int currentIndex = -1;

	/**
	 * Copies the builder's items into a list of its own, so adding to the builder later does not
	 * change this playlist. Order starts as the identity 0..n-1, so a new list plays in shown
	 * order until shuffle is called.
	 */
	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		name = builder.key;
		// Example: key "surah/list" gives folder "surah"; a key without '/' or a null key gives
		// null.
		folder = name != null && name.indexOf('/') >= 0 ? name.substring(0, name.indexOf('/')) : null;
		title = builder.title;
		description = builder.description;
		author = builder.author;
		category = builder.category;
		imageUrl = builder.imageUrl;
		baseUrl = builder.baseUrl;
		trackFormat = builder.trackFormat;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		items = new ArrayList<>(builder.items);
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/** True when the types array holds a podcast entry, which the playlist manager must expand. */
	public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
		String[] types = ctx.getResources().getStringArray(typesRes);
		// Entries beyond the shorter array are skipped, so a types entry with no file never
		// counts.
		int count = Math.min(types.length, ctx.getResources().getStringArray(filesRes).length);
		for (int i = 0; i < count; i++) {
			// equalsIgnoreCase lets "podcast" match as well as "PODCAST".
			if (AudioItem.SourceType.PODCAST.name().equalsIgnoreCase(types[i])) {
				return true;
			}
		}
		return false;
	}

	/** Called before comparing lists; the lists need no preparation, so it does nothing. */
	public static void sync() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Throws IndexOutOfBoundsException outside 0..size()-1; check with isValidIndex first.
		return items.get(index);
	}

	public String getUri(int index) {
		return items.get(index).uri;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// The explicit -1 test keeps an unset cursor from matching a caller's -1 "not found".
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		// Null when there is no current track or the cursor is out of range.
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// matches decides sameness, so the first matching item wins when several match.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
			// uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Draws a new play order. */
	public void shuffle() {
		// Only the play order moves; items and currentIndex stay, so the current track keeps
		// playing and only what follows changes. It has no effect on stepping while shuffleMode is
		// SEQUENTIAL.
		Collections.shuffle(order);
	}

	/**
	 * Moves to the next track in play order. On TRACK_COMPLETED, ONE_TRACK stays on the track and
	 * OFF leaves no current track (index -1) after the last one; otherwise the end wraps.
	 */
	public void advance(AdvanceReason reason) {
		// A completed track repeats under ONE_TRACK only while there is a current track; with
		// none, the normal step below picks the first.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		// With no current track playPosition gives -1 (order.indexOf(-1) finds nothing), so the
		// step starts at play position 0. Example: sequential, 5 items, current 4: position 5
		// reaches the end.
		int position = playPosition() + 1;
		if (position >= items.size()) {
			// Running off the end stops playback only for a completed track without ALL_TRACKS; a
			// MANUAL advance always wraps to position 0.
			if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		// On an empty list position 0 is invalid, so moveToPosition leaves the cursor at -1.
		moveToPosition(position);
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public void moveToPrevious() {
		// With no current track the position is -2 and wraps to the last play position. Example:
		// shuffled order [2,0,1], current item 2 sits at position 0, so previous goes to position
		// 2, which is item 1.
		int position = playPosition() - 1;
		moveToPosition(position < 0 ? items.size() - 1 : position);
	}

	private int playPosition() {
		// Maps the current item to its play position: in SHUFFLE its place in order, otherwise the
		// item index itself.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private void moveToPosition(int position) {
		// Positions are checked against items, which order always matches in size; an invalid
		// position clears the cursor instead of throwing.
		if (!isValidIndex(position)) {
			currentIndex = -1;
		} else {
			// Maps a play position back to an item index, so currentIndex stays an item index in
			// both modes.
			currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
		}
	}

	/** The same logical list: the same screen and key, whatever its contents. */
	public boolean sameAs(Playlist other) {
		// Contents and cursor are not compared, so a list rebuilt for the same screen counts as
		// the same.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
	}

	/** This very list. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks in the same play order, so neither needs shuffling to follow the other. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		// Comparing order first is cheap and also tells apart two lists shuffled differently.
		if (other == null || other.size() != size() || !order.equals(other.order)) {
			return false;
		}
		// Items are compared pairwise with matches, in shown order.
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects what a Playlist is built from; every field has a public default, so a bare builder
	 * makes an empty sequential list with repeat off.
	 */
	public static class PlaylistBuilder {
		public String key;
		public String id;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String description;
		public String author;
		public String category;
		public String imageUrl;
		public String baseUrl;
		public String trackFormat;
		final List<AudioItem> items = new ArrayList<>();

		/**
		 * The context is not kept; withTracks takes its own.
		 */
		public PlaylistBuilder(Context ctx) {
		}

		/** Adds one track per entry of the four parallel string-arrays. */
		public PlaylistBuilder withTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = ctx.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// files sets the count; shorter titles, descriptions or types arrays leave those
			// tracks with null text or the ASSET type, as track decides.
			for (int i = 0; i < files.length; i++) {
				items.add(track(files, titles, descriptions, types, i));
			}
			return this;
		}

		static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
			// A missing type means ASSET; an unknown type name makes valueOf throw
			// IllegalArgumentException. Upper-casing with Locale.US keeps the result the same on
			// any device locale, so "podcast" maps to PODCAST.
			String type = i < types.length ? types[i] : AudioItem.SourceType.ASSET.name();
			return new AudioItem(files[i], i < titles.length ? titles[i] : null,
					i < descriptions.length ? descriptions[i] : null,
					AudioItem.SourceType.valueOf(type.toUpperCase(Locale.US)));
		}

		public Playlist build() {
			// Each call makes a new Playlist with its own copy of items and a fresh identity
			// order.
			return new Playlist(this);
		}
	}

	/**
	 * Builds a list from the four arrays on the playlist manager's worker thread: a podcast entry
	 * is fetched and replaced by its episodes (RSS 2.0 items), every other entry becomes a track
	 * as withTracks makes it. cancel() may be called from another thread.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		/**
		 * Uses PlaylistLoader's enum; this class only sets PENDING, LOADING, LOADED and FAILED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * Set by cancel from another thread; volatile so the loops see it at their next check.
		 */
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String name) {
			// PlaylistBuilder ignores its context, so null is accepted here.
			super(null);
			this.id = id;
			this.key = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// isRunning reports true from here until the state is settled below.
			state = PlaylistLoader.LoaderState.LOADING;
			try {
				// A cancel stops before the next entry; tracks already added stay, but build then
				// returns null.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem track = track(files, titles, descriptions, types, i);
					// A podcast entry is not added itself; only its episodes are.
					if (track.type == AudioItem.SourceType.PODCAST) {
						addEpisodes(track);
					} else {
						items.add(track);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
			}
			// Only a run that did not fail becomes LOADED; a cancelled run also ends LOADED here,
			// and build checks cancelled separately.
			if (state == PlaylistLoader.LoaderState.LOADING) {
				state = PlaylistLoader.LoaderState.LOADED;
			}
			return this;
		}

		/** Episodes without a title or description take the feed entry's. */
		private void addEpisodes(AudioItem feed) throws Exception {
			// The feed entry's uri is the feed's URL; a malformed one throws, which addTracks
			// turns into FAILED.
			HttpURLConnection connection = (HttpURLConnection) new URL(feed.uri).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				// The episode being read; null outside an <item>, so channel-level title and
				// description are ignored.
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					// getName is null for text events; writing the comparisons as
					// "item".equals(tag) keeps that from throwing.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						// Starts with the feed entry's title and description as defaults.
						episode = new AudioItem(null, feed.title, feed.description, AudioItem.SourceType.REMOTE);
					} else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
						// The enclosure's url attribute becomes the episode's audio uri.
						episode.uri = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.START_TAG && episode != null && ("title".equals(tag) || "description".equals(tag))) {
						// nextText leaves the parser on the closing tag, which the loop's next()
						// then passes; empty text keeps the default.
						String text = parser.nextText();
						if (!TextUtils.isEmpty(text) && "title".equals(tag)) {
							episode.title = text;
						} else if (!TextUtils.isEmpty(text)) {
							episode.description = text;
						}
					} else if (event == XmlPullParser.END_TAG && episode != null && "item".equals(tag)) {
						// An episode is added only at its closing </item>, so a cancel or parse
						// error inside an item drops it.
						items.add(episode);
						episode = null;
					}
				}
			} finally {
				// Runs after try-with-resources has closed the stream, on success and on failure
				// alike.
				connection.disconnect();
			}
		}

		/** Null when expanding failed or was cancelled. */
		@Override
		public Playlist build() {
			// Also null while still PENDING or LOADING, so a list comes only after addTracks has
			// finished.
			return state == PlaylistLoader.LoaderState.LOADED && !cancelled ? super.build() : null;
		}

		public void cancel() {
			// Only sets the flag; the loops stop at their next check.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.LOADING;
		}
	}

	/**
	 * Loads and saves a playlist as JSON in the app's private files. Setting state to CANCELLED
	 * from another thread stops a load or save, which then returns normally.
	 */
	public static class PlaylistLoader {
		/**
		 * SAVING and SAVED belong to save; CANCELLED is set only from outside, and setState never
		 * leaves it.
		 */
		public enum LoaderState { PENDING, LOADING, SAVING, LOADED, SAVED, FAILED, CANCELLED }

		/**
		 * Written by this loader and, to cancel, by other threads; volatile so a cancel is seen at
		 * the next check.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in epoch milliseconds. */
		public long timestamp;
		/**
		 * Set by the constructor for save, or by a successful load.
		 */
		private Playlist playlist;

		/**
		 * For load; save needs the constructor that takes a playlist.
		 */
		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; unreadable JSON leaves the state FAILED. */
		public void load(Context ctx, String filename) throws IOException {
			// If already cancelled the state stays CANCELLED, so the read loop stops after one
			// chunk and the method returns without parsing.
			setState(LoaderState.LOADING);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = ctx.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Stops at end of stream or at a cancel; partial bytes are then dropped.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			// A cancelled load returns normally with playlist unchanged and the state CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				// Decoded as UTF-8, the encoding save writes.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				PlaylistBuilder builder = new PlaylistBuilder(ctx);
				// Fields that save left out read back as null through the fallback.
				builder.id = json.optString("id", null);
				builder.key = json.optString("name", null);
				builder.title = json.optString("title", null);
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.category = json.optString("category", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.baseUrl = json.optString("baseUrl", null);
				builder.trackFormat = json.optString("trackFormat", null);
				// Required fields: a missing key throws JSONException and an unknown name
				// IllegalArgumentException, both ending as FAILED.
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// type is required and must name a SourceType; uri, title and description may
					// be absent.
					AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
							item.optString("description", null), AudioItem.SourceType.valueOf(item.getString("type")));
					audioItem.artist = item.optString("artist", null);
					audioItem.album = item.optString("album", null);
					audioItem.year = item.optString("year", null);
					builder.items.add(audioItem);
				}
				// build starts order as the identity; the saved order then overwrites it position
				// by position.
				Playlist loaded = builder.build();
				JSONArray order = json.getJSONArray("order");
				// A saved order longer than the items throws IndexOutOfBoundsException and fails
				// the load; a shorter one leaves the rest in identity order.
				for (int i = 0; i < order.length(); i++) {
					loaded.order.set(i, order.getInt(i));
				}
				// The saved cursor may be -1 for no current track.
				loaded.currentIndex = json.getInt("currentIndex");
				timestamp = json.getLong("savedDateTime");
				// playlist is replaced only on success, so a failed load keeps whatever was there
				// before.
				playlist = loaded;
				setState(LoaderState.LOADED);
			} catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
				e.printStackTrace();
				setState(LoaderState.FAILED);
			}
		}

		public Playlist getPlaylist(Context ctx) {
			// The context is not used; null on a no-argument loader until a load succeeds.
			return playlist;
		}

		/** Writes a temporary file and renames it, so a cancelled or failed save keeps the old file. */
		public void save(Context ctx, String filename) throws IOException {
			setState(LoaderState.SAVING);
			// Taken before writing, so it marks when the save started; it is stored in the file as
			// savedDateTime.
			timestamp = System.currentTimeMillis();
			String json;
			try {
				JSONArray items = new JSONArray();
				// put with a null value leaves the key out, so null fields are simply absent in
				// the file.
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json = new JSONObject().put("savedDateTime", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("imageUrl", playlist.imageUrl)
						.put("baseUrl", playlist.baseUrl).put("trackFormat", playlist.trackFormat)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order))
						.put("items", items).toString();
			} catch (JSONException e) {
				// JSON errors are rethrown as IOException, the same type as file errors.
				throw new IOException(e);
			}
			// Example: "list.json" is first written as "list.json.tmp" in the same private files
			// directory, then renamed over the original.
			String temporary = filename + ".tmp";
			try (OutputStream out = ctx.openFileOutput(temporary, Context.MODE_PRIVATE)) {
				out.write(json.getBytes("UTF-8"));
			}
			File file = ctx.getFileStreamPath(temporary);
			// A cancel during the write discards the new file and keeps the old one; the method
			// returns normally.
			if (isCancelled()) {
				file.delete();
			} else if (file.renameTo(ctx.getFileStreamPath(filename))) {
				setState(LoaderState.SAVED);
			} else {
				// Thrown so the caller sees that the old file was not replaced.
				throw new IOException("Cannot rename " + file);
			}
		}

		/** A cancel from another thread is kept. */
		private void setState(LoaderState newState) {
			// Without this check a load or save finishing its own step would overwrite a cancel
			// made meanwhile.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			// Both load and save count as running.
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}
	}
}
