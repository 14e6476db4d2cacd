/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, its asset
 * folder and the sound type, then copies, registers and applies the sound in that order, since
 * each step needs the previous step's result. Any exception at any step turns the reply into
 * ERROR, and a reply is always sent.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore as that kind of sound and makes it the default for its type. Reports RINGTONE_SET
 * or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes the extra names and the reply actions, which senders and receivers must spell the
     * same way.
     */
    private static final String PREFIX = "com.zenvinia.quranpage30.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Assumes success; the catch below switches it to the error action.
        String result = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without the extra the sound becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than alarm or notification, including the default, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File file = copyToPublicFolder(item, folder, directory);
            // The MediaStore uri, not the file path, is what setActualDefaultRingtoneUri takes.
            Uri uri = addToMediaStore(file, directory, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // The default category must match the category receivers register with for the reply to
        // reach them.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToPublicFolder(AudioItem item, String folder, String directory) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder is missing; a false result then means it could not
        // be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy keeps the last path segment of the track's uri, so a file of the same name in
        // that folder is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        // Both streams are closed even when the copy fails.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is "folder/uri"; with no folder the uri is the asset path itself.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // a downloaded track is copied from its cached file
        String downloaded = AudioCacheService.getDownloadedFile(item.uri);
        // Only when the cache has no file for it is the track fetched from its URL.
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        return new URL(item.uri).openStream();
    }

    private Uri addToMediaStore(File file, String directory, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        // Before Android 10 the row points at the file by its absolute path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        } else {
            // from Android 10 the MediaStore finds the file by its folder and name
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Exactly one of the three flags is true, matching the requested type, so the sound is
        // listed only under that kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the sound out of the music library.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the external or internal audio table from the file's path.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }
}
