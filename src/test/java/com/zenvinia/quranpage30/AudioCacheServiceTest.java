/*
 * Robolectric tests of AudioCacheService and its helpers against a local media server:
 * downloading, refusing non-audio, autoplay after download, cancelling, deleting, saving and
 * reloading the cache file, switching cache files mid-download, saving again after a concurrent
 * change, offline behaviour, and AudioCacheMap's state, path and merge rules. Every broadcast with
 * one of the listed actions is recorded in order, and runServices stands in for the system by
 * starting each service the app asked for and idling the main looper so that local broadcasts
 * arrive. Services made through cacheService are destroyed after each test.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvinia.quranpage30.CacheItem.CacheItemState;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix of every action and extra name the services use.
     */
    static final String P = "com.zenvinia.quranpage30.";
    /**
     * Served from stubs/media, so its bytes can be compared with
     * stubs/media/Audio359257/remote.wav.
     */
    static final String REMOTE = "http://localhost:8765/Audio359257/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The AudioCache broadcasts, by the last part of their action */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Destroyed after each test: LocalBroadcastManager, a singleton, outlives the test */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Serves the stubs/media folder over HTTP at the localhost URLs the tests use.
        stubs.MediaServer.start(new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        // Records every cache broadcast plus the downloader's cancel reply; received() reduces
        // them to their last name part.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // Without the default category the services' broadcasts would not match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the in-memory caches of both files the tests use, so each test starts as if no
        // cache had been loaded.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("old.dat", null);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> service : services) {
            // Destroying unregisters the services' receivers before the next test's services
            // register theirs.
            service.destroy();
        }
    }

    private AudioCacheService cacheService(Intent intent) {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(service);
        // With an intent the service also runs onStartCommand; with null it is only created.
        return intent != null ? service.startCommand(0, 1).get() : service.get();
    }

    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the part after the last '.', for example "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /** Plays the system's part: starts the services the app asked for and idles the main looper until done. */
    private void runServices(BooleanSupplier done) throws Exception {
        // Ten seconds before the loop fails, with the broadcasts so far in the message.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; received " + received(), System.currentTimeMillis() < end);
            // Robolectric only records startService calls, so each recorded intent is turned into
            // a created and started service here.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next)
                        .create().startCommand(0, 1);
            } else {
                // Gives background workers time to progress when nothing new was started.
                Thread.sleep(10);
            }
            // Local broadcasts are posted to the main looper and delivered only when it runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioCacheService download(Intent intent) throws Exception {
        AudioCacheService service = cacheService(intent);
        // Returns once the DOWNLOADED broadcast has arrived.
        runServices(() -> received().contains("DOWNLOADED"));
        return service;
    }

    @Test
    public void downloadsARemoteTrackWithAProgressNotification() throws Exception {
        AudioCacheService service = download(cacheIntent("DOWNLOAD", REMOTE));

        // Exactly one progress broadcast and one result, in that order, with no error.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), received());
        CacheItem item = service.getItem(REMOTE);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/Audio359257/remote.wav").toPath()),
                Files.readAllBytes(new File(service.getFilePath(REMOTE)).toPath()));
        // The download ran as a foreground service under its notification id and left the
        // foreground afterwards with its notification removed.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlPageIsRefusedAndLeavesNoFile() throws Exception {
        // An HTML page rather than audio, so the download must be refused.
        String page = "http://localhost:8765/7.html";
        AudioCacheService service = cacheService(cacheIntent("DOWNLOAD", page));
        runServices(() -> received().contains("ERROR"));

        assertEquals(CacheItemState.ERROR, service.getItem(page).state);
        File file = new File(service.getFilePath(page));
        assertFalse(file.exists());
        // Neither the target file nor its ".part" file may remain.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsDownloadedFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records each source the media player is given and reports a 60-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder screenList = new Playlist.PlaylistBuilder(app);
        screenList.id = P + "Audio359257";
        // The final assertion needs track 2 of these arrays to be the REMOTE track.
        player.setPlaylist(screenList.withTracks(app, R.array.Audio359257_track_files,
                R.array.Audio359257_track_titles, R.array.Audio359257_track_descriptions, R.array.Audio359257_track_types).build());
        // The intent the cache service should send after the download to start playing track 2.
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        AudioCacheService service = cacheService(null);
        // Picks the cache file before the download is asked for, since this service was started
        // without an intent.
        service.switchCurrentFile("audio_cache.dat");
        service.onStartCommand(cacheIntent("DOWNLOAD", REMOTE).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 1);
        runServices(() -> received().contains("DOWNLOADED"));

        // Firing the pending intent records a start of AudioService, which the test hands to the
        // player itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        player.onStartCommand(started, 0, 2);
        // The first source played must be the downloaded file, not the remote URL.
        assertEquals(DataSource.toDataSource(service.getFilePath(REMOTE)), played.get(0));
        // Accepts either state, since the player may still be preparing.
        assertTrue(player.isPlaying() || player.getPlaybackState() == AudioService.PlaybackState.Preparing);
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() {
        File folder = new File(app.getCacheDir(), "into");
        folder.mkdirs();
        // TO_PATH is a folder here, so the file must take the URL's last segment as its name.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", REMOTE)
                .putExtra(P + "extra.TO_PATH", folder.getPath());
        // Runs the download synchronously on the test thread.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        assertTrue(new File(folder, "remote.wav").exists());
    }

    @Test
    public void cancellingARunningDownloadKeepsNoFile() throws Exception {
        // A URL whose download is still running when it is cancelled.
        String stream = "http://localhost:8765/stream";
        AudioCacheService service = cacheService(cacheIntent("DOWNLOAD", stream));
        // Kept so the cancel intent reaches this same running downloader instance.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        runServices(() -> received().contains("DOWNLOADING"));

        service.cancelDownload(stream);
        // Delivers the cancel request that cancelDownload asked to be started.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // the worker stops at its next progress check and answers CANCELLED once more
        runServices(() -> received().lastIndexOf("CANCELLED") > received().indexOf("CANCELLED"));

        // The entry is kept with the CANCELLED state while both the file and its ".part" are gone.
        assertEquals(CacheItemState.CANCELLED, service.getItem(stream).state);
        File file = new File(service.getFilePath(stream));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        // Built outside cacheService, so tearDown does not destroy it.
        downloader.destroy();
    }

    @Test
    public void deletesADownloadedTrackOrReportsThatItCannot() throws Exception {
        AudioCacheService service = download(cacheIntent("DOWNLOAD", REMOTE));
        File file = new File(service.getFilePath(REMOTE));
        service.onStartCommand(cacheIntent("DELETE", REMOTE), 0, 2);
        runServices(() -> received().contains("DELETED"));
        assertFalse(file.exists());
        // Deleting also clears the entry's downloaded flag.
        assertFalse(service.getItem(REMOTE).downloaded);

        // a directory with a file in it cannot be deleted as a file
        File busy = new File(file.getParentFile(), "busy");
        new File(busy, "inside").mkdirs();
        // Points the entry at a directory that holds a file, so deleting it as a file fails.
        service.cache.setFilePath(REMOTE, busy.getPath());
        // Marks the entry downloaded so DELETE tries to remove its path.
        service.setFlag(REMOTE, true);
        service.onStartCommand(cacheIntent("DELETE", REMOTE), 0, 3);
        runServices(() -> received().contains("ERROR"));
        // The error broadcast carries the formatted message with the path that could not be
        // deleted.
        assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()),
                broadcasts.get(received().indexOf("ERROR")).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theCacheIsSavedAndReadBackWithALegacyFileMergedIn() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(null);
        // An entry that exists only in the legacy file, written under the screen's old cache name.
        legacy.setFilePath("legacy", "/music/legacy.wav");
        legacy.setFlag("legacy", true);
        legacy.save(app, "Audio359257_cache.dat");
        // a download asked for before the first bind
        AudioCacheService first = cacheService(cacheIntent("DOWNLOAD", REMOTE));
        Intent download = shadowOf(app).getNextStartedService();
        first.switchCurrentFile("audio_cache.dat");
        // Merges the legacy file into the current cache once it is loaded.
        first.loadIfMissing("Audio359257_cache.dat");
        runServices(() -> received().contains("LOADED"));
        // Only now does the downloader run, so its result lands in the loaded cache.
        app.startService(download);
        runServices(() -> received().contains("SAVED"));
        // Removed from the list first so tearDown does not destroy it twice.
        services.remove(0).destroy();

        // the next process: nothing in memory, the file is read on the next bind
        AudioCacheService.putCache("audio_cache.dat", null);
        // So the wait below sees only this service's LOADED.
        broadcasts.clear();
        AudioCacheService second = cacheService(null);
        second.switchCurrentFile("audio_cache.dat");
        runServices(() -> received().contains("LOADED"));
        assertTrue(second.getItem(REMOTE).downloaded);
        // The legacy entry survived the save and reload with its path.
        assertTrue(second.hasFile("legacy"));
        assertEquals("/music/legacy.wav", second.getFilePath("legacy"));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService service = cacheService(null);
        service.switchCurrentFile("old.dat");
        runServices(() -> received().contains("ERROR")); // old.dat is not there yet
        // Queued while old.dat is the current cache file.
        service.enqueueDownload(REMOTE);
        Intent download = shadowOf(app).getNextStartedService();
        // Switching saves old.dat before the queued download has run.
        service.switchCurrentFile("audio_cache.dat");
        runServices(() -> received().contains("SAVED"));
        app.startService(download);
        runServices(() -> received().contains("DOWNLOADED"));

        // Reads old.dat back from disk: the download finished after the switch yet was recorded
        // there.
        CacheItem item = AudioCacheMap.load(app, "old.dat").getItem(REMOTE);
        assertTrue(item.downloaded);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        // The new current cache knows nothing of the download.
        assertFalse(service.hasEntry(REMOTE));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception {
        AudioCacheService service = cacheService(null);
        service.switchCurrentFile("audio_cache.dat");
        runServices(() -> received().contains("ERROR")); // audio_cache.dat is not there yet
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.cache.setState("a", CacheItemState.QUEUED);
        service.onStartCommand(save, 0, 2);
        Intent saver = shadowOf(app).getNextStartedService();
        // The sleeps keep the three moments apart, so the change to "b" falls strictly after the
        // saver was started and before its SAVED answer.
        Thread.sleep(2);
        service.cache.setState("b", CacheItemState.QUEUED); // after the saver wrote the file
        Thread.sleep(2);
        // Stands in for the saver: answers SAVED for the same file name without running it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", saver.getStringExtra(P + "extra.FILENAME")));
        shadowOf(Looper.getMainLooper()).idle();
        // "b" changed after the save started, so this request must start another saver.
        service.onStartCommand(save, 0, 3);
        Intent next = shadowOf(app).getNextStartedService();
        assertTrue(next != null && AudioCacheSaver.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void offlineNothingIsQueued() {
        // No active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = cacheService(null);

        // The request is refused at once, and no downloader, entry or notification is left behind.
        assertFalse(service.download(REMOTE, false, true, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasEntry(REMOTE));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mapStateChangesReachTheListenerAndCreateTheEntry() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        // Records each change as "key STATE".
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setState("a", CacheItemState.QUEUED);
        assertEquals(Arrays.asList("a QUEUED"), changes);
        // Setting a state on an unknown key creates its entry.
        assertTrue(map.hasEntry("a"));
    }

    @Test
    public void mapFilePathTakesAKeyOrAFileName() {
        // The folder that bare file names are resolved against.
        AudioCacheMap.directory = new File("/cache");
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("http://host/a.wav", "/cache/a.wav");
        assertEquals("/cache/a.wav", map.getFilePath("http://host/a.wav"));
        assertEquals("/cache/a.wav", map.getFilePath("/cache/a.wav"));
        // A bare name resolves inside the directory even without an entry.
        assertEquals("/cache/b.wav", map.getFilePath("b.wav"));
        // An empty key stays empty rather than becoming the directory.
        assertEquals("", map.getFilePath(""));
    }

    @Test
    public void mergeTakesNewerEntriesButKeepsADownloadedOne() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlag("kept", true);
        map.setState("replaced", CacheItemState.QUEUED);
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setState("kept", CacheItemState.NONE);
        newer.setState("replaced", CacheItemState.PLAYING);
        map.mergeFrom(newer);
        // "kept" was downloaded, so newer's NONE does not undo that.
        assertTrue(map.getItem("kept").downloaded);
        // "replaced" was not downloaded, so newer's state wins.
        assertEquals(CacheItemState.PLAYING, map.getState("replaced"));
    }
}
