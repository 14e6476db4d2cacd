/*
 * Runs one file deletion on an AsyncTask and hands the boolean outcome to a callback on the main
 * thread.
 */
package com.zenvinia.quranpage30;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports back on it; a file already gone counts as deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Only the first path is used. A file that is already missing returns true without a
        // delete; otherwise the result of delete is returned.
        return !file.exists() || file.delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
