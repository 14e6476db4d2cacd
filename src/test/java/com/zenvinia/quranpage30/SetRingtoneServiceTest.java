package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.zenvinia.quranpage30.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This list is shared across calls within one test. Each setSound call registers one more
     * receiver, so by the third call every broadcast is recorded three times; only the last entry
     * is ever read, so the repeats do no harm.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private String setSound(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // This lets broadcasts that carry CATEGORY_DEFAULT match; intents with no categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() is never called, so the service's onCreate does not run; onHandleIntent runs
        // directly on the test thread and has finished its work when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts over through the main looper, so receivers only
        // see them after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // If the service broadcast nothing, the index is -1 and this throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void anAssetTrackBecomesTheRingtoneNotificationSoundAndAlarm() {
        Playlist playlist = new Playlist.PlaylistBuilder(context).withTracks(context,
                R.array.Audio359257_track_files, R.array.Audio359257_track_titles,
                R.array.Audio359257_track_descriptions, R.array.Audio359257_track_types).build();
        AudioItem asset = playlist.getItem(0);
        // The two arrays run in parallel: index i pairs a ringtone type with the public folder its
        // copy is expected in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        Set<Uri> uris = new HashSet<>();
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(asset, "Audio359257", types[i]));
            // The copy is expected under the same file name as the asset's uri field.
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), asset.uri);
            assertTrue(file.length() > 0);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertNotNull(uri);
            assertTrue(uri.toString().startsWith("content://media/"));
            // add returns false for a URI already seen, so each of the three types must get its
            // own media entry.
            assertTrue(uris.add(uri));
        }
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        Playlist playlist = new Playlist.PlaylistBuilder(context).withTracks(context,
                R.array.Audio359257_track_files, R.array.Audio359257_track_titles,
                R.array.Audio359257_track_descriptions, R.array.Audio359257_track_types).build();
        // NoSuchFolder is the folder the track is read from here, so reading fails and the test
        // expects an ERROR broadcast rather than RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", setSound(playlist.getItem(0), "NoSuchFolder", RingtoneManager.TYPE_RINGTONE));
    }
}
