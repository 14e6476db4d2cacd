/*
 * Runs the stream, asset and network metadata tasks under Robolectric against a local media server
 * on port 8765 and against shadowed metadata, collecting whatever each listener delivers into
 * results. The executor override runs each task's background work at execute time, so results
 * arrive in the order the tasks were started, once the main looper is idled. Stream failures are
 * recorded as the URL and status joined by a space; successes and track info are stored as the
 * objects themselves.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Served by the media server started in setUp.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /** what a task delivered: its info, or its failure's URL and status */
    private final List<Object> results = new ArrayList<>();

    private final StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
        @Override
        public void onSuccess(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onFailure(String url, int status) {
            results.add(url + " " + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Serves the files under stubs/media on the port the URLs here use.
        stubs.MediaServer.start(new File("stubs/media"));
        // the host's background thread: here the task's own, so a result waits only for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void streamInfoCountsTheListenersOnTheStandIn() throws Exception {
        HttpURLConnection first = (HttpURLConnection) new URL(STREAM).openConnection();
        HttpURLConnection second = (HttpURLConnection) new URL(STREAM).openConnection();
        try {
            // Reading one byte from each connection opens two streams that stay live until the
            // finally block, so the task sees two current listeners.
            first.getInputStream().read();
            second.getInputStream().read();
            new StreamMetadataTask(streamListener).execute(STREAM);
            // The finally block disconnects both streams even if the task or the idle throws.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            first.disconnect();
            second.disconnect();
        }
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // Expected values: two listeners from the two open connections, online 1, a listener cap
        // of 100 and the stream's description.
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(100, info.maxListeners);
        assertEquals("Live recitation radio", info.getDescription());
    }

    @Test
    public void streamFailuresReportTheUrlWithTheirCode() throws Exception {
        // /Audio359257/7.html beside the feed is not found: an answer, but no status page
        String feed = "http://localhost:8765/Audio359257/feed.xml";
        // Port 0 lets the system choose a free port; closing the socket right away leaves a URL on
        // which the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://localhost:" + socket.getLocalPort() + "/stream";
        socket.close();
        new StreamMetadataTask(streamListener).execute(feed);
        new StreamMetadataTask(streamListener).execute(closed);
        shadowOf(Looper.getMainLooper()).idle();
        // The feed URL answers but has no status page, reported as -3, while the refused
        // connection gives -1; the order matches the order of the execute calls.
        assertEquals(feed + " -3", results.get(0));
        assertEquals(closed + " -1", results.get(1));
    }

    @Test
    public void assetTaskDeliversTheTagsTheHostReads() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio359257/verse_203.wav");
        // The data source is built from the same descriptor, offset and length the asset task
        // receives, so the tags registered below are the ones the shadow retriever returns for it.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Verse 203");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        new AssetMetadataTask((TrackInfo info) -> results.add(info)).execute(file);
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Verse 203", info.title);
        assertEquals("Reciter", info.artist);
        // No album was registered, so album comes back null rather than empty.
        assertNull(info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void networkTaskReportsNoTagsAsNone() {
        String remote = "http://localhost:8765/Audio359257/remote.wav";
        new NetworkMetadataTask((TrackInfo info) -> results.add(info)).execute(remote);
        shadowOf(Looper.getMainLooper()).idle();
        // The remote file has no tags, so the listener is handed null instead of a TrackInfo.
        assertNull(results.get(0));
    }
}
