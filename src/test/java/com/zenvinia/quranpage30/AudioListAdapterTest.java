/*
 * Robolectric tests that render AudioListAdapter in a RecyclerView over a playlist built from
 * resource arrays. They check row titles and descriptions, the prefix and bold type of the current
 * row, that taps reach the click callback, and which context menu groups a long press offers.
 * showList builds a fresh activity and playlist on each call and keeps the playlist in a field, so
 * a test can change its playback state and hand it back to the adapter.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
    /**
     * Filled through clicks::add by the adapter's click callback, so the first tap in a test lands
     * at index 0.
     */
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Kept so a test can change playbackState after showList and pass the same object back through
     * setPlaylist.
     */
    private Playlist playlist;

    /** Screen 257's five tracks (asset, asset, remote, live, podcast), the remote one current. */
    private RecyclerView showList(AudioService.PlaybackState state) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        playlist = new Playlist.PlaylistBuilder(activity).withTracks(activity, R.array.Audio359257_track_files,
                R.array.Audio359257_track_titles, R.array.Audio359257_track_descriptions,
                R.array.Audio359257_track_types).build();
        // Makes row 2 the current row, which gets the state prefix and the bold title that the
        // first test checks.
        playlist.setCurrentIndex(2);
        playlist.playbackState = state;
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The second lambda adds one entry in group 6 whose item id is the row position, so every
        // context menu starts with group 6.
        recycler.setAdapter(new AudioListAdapter(activity, clicks::add,
                (menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info),
                playlist, R.layout.audio_list_row_audio359257));
        activity.setContentView(recycler);
        // Draining the main looper lets the RecyclerView lay out its rows before the tests read
        // them through getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    private static TextView title(RecyclerView recycler, int row) {
        // getChildAt counts laid-out children rather than adapter positions; the two match here
        // because all five rows are laid out.
        return (TextView) recycler.getChildAt(row).findViewById(R.id.row_title);
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndPassTapsOn() {
        RecyclerView recycler = showList(AudioService.PlaybackState.Playing);
        assertEquals(5, recycler.getChildCount());
        assertEquals("Verse 203", title(recycler, 0).getText().toString());
        assertEquals("First asset track",
                ((TextView) recycler.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Playing: Verses 205-206 (download)", title(recycler, 2).getText().toString());
        assertEquals(Typeface.BOLD, title(recycler, 2).getTypeface().getStyle());

        playlist.playbackState = AudioService.PlaybackState.Paused;
        ((AudioListAdapter) recycler.getAdapter()).setPlaylist(playlist);
        // The rebind from setPlaylist is posted, so the row text changes to the Paused prefix only
        // after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused: Verses 205-206 (download)", title(recycler, 2).getText().toString());

        // Clicking the fourth child should pass position 3 to the click callback.
        recycler.getChildAt(3).performClick();
        assertEquals(3, (int) clicks.get(0));
    }

    /** Long-presses a row and returns the group ids of its context menu; every item id is the row. */
    private static int[] contextMenuGroups(RecyclerView recycler, int row) {
        recycler.getChildAt(row).performLongClick();
        // The long press shows the context menu as an AlertDialog list, so the latest dialog is
        // the one just opened.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        int[] groups = new int[items.getCount()];
        for (int i = 0; i < groups.length; i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Every entry of a row's menu uses the row position as its item id, whichever group it
            // belongs to.
            assertEquals(row, item.getItemId());
            groups[i] = item.getGroupId();
        }
        return groups;
    }

    @Test
    public void contextMenuAddsDownloadsOnCacheableRowsAndPauseStopRestartOnTheCurrentOne() {
        RecyclerView recycler = showList(AudioService.PlaybackState.Playing);
        // the current, cacheable track: the screen's entry, then download, play and playback entries
        assertArrayEquals(new int[] { 6, 11, 12, 13, 19, 14, 16, 17, 18 }, contextMenuGroups(recycler, 2));
        // an asset track that is not current
        assertArrayEquals(new int[] { 6, 14 }, contextMenuGroups(recycler, 0));
    }
}
