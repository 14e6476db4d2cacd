/*
 * An IntentService that downloads one URL to a file or folder for each queued request and reports
 * on it through local broadcasts for downloading, progress, downloaded, error and cancelled, each
 * carrying the request's own extras. Downloads run one at a time on the service's worker thread.
 * Cancel requests are read in onStartCommand on the main thread before they reach that queue. A
 * cancel sets volatile flags and the running listener's flag, and the listener hands that flag
 * back to Downloader from onProgress. onCreate must set broadcastManager before any broadcast is
 * sent.
 */
package com.zenvinia.quranpage30;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread.
     * Volatile makes each write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Set by onHandleIntent for the job that is running, so that onStartCommand can tell whether a
     * cancel request matches it.
     */
    private volatile long timestamp;
    private volatile String downloadUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        // onStartCommand hands every CANCEL on to the queue as well: it is no download request
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored before the download starts so that a cancel arriving mid-download can be compared
        // against this job.
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a source or a destination, an ERROR broadcast goes out with the request's extras
        // and nothing is fetched.
        if (downloadUrl == null || toPath == null) {
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Returns null only after downloadFile has already broadcast ERROR, so the null case needs
        // no further broadcast here.
        File destFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel flagged during the download takes precedence over a returned file.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }
        if (destFile != null) {
            broadcastDownloaded(downloadUrl, destFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast helper finds the
        // manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
            // busy on the worker thread.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uriToCancel = intent.getStringExtra(EXTRA_FROM_URI);
                long timeToCancel = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is too old only when both stamps are set and the cancel's stamp is
                // earlier. Example: a job stamped 1000 ignores a cancel stamped 900, but honours
                // one stamped 1000, 1200 or 0.
                boolean timeOK = timeToCancel == 0 || timestamp == 0 || timeToCancel >= timestamp;
                // && binds tighter than ||. A cancel with no URI stops whatever is running.
                // Otherwise the URI must be non-empty, equal downloadUrl and pass timeOK, so an
                // empty string never matches.
                if (uriToCancel == null || uriToCancel.length() > 0 && uriToCancel.equals(downloadUrl) && timeOK) {
                    cancelled = true;
                    // cancel work here
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so its listener reports cancellation on the next progress
        // call.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Resolves the destination and returns an existing file untouched when overwrite is false.
     * Otherwise it holds a WiFi lock, broadcasts DOWNLOADING and runs Downloader with a fresh
     * listener. It returns the file on success, or null after broadcasting ERROR for an
     * IOException. When no file name can be guessed, an IllegalArgumentException propagates to the
     * caller.
     */
    @Nullable
    private File downloadFile(@Nullable String fromUri, @Nullable String toPath, @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes, boolean overwrite, @Nullable Intent relayIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File destFile = new File(toPath);
        WifiManager.WifiLock wifiLock;
        // A folder destination takes its file name from the URL. Example: a URL ending in
        // /a/song.mp3 with folder dir gives dir/song.mp3.
        if (destFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }
        // The existing file comes back as if it had been downloaded, so onHandleIntent still
        // broadcasts DOWNLOADED for it.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }
        // keep the WiFi connection alive while the download runs
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String destPath = destFile.getAbsolutePath();
            broadcastDownloading(fromUri, destPath, relayIntent);
            // The listener is kept in a field so that onStartCommand and onDestroy can flag it. It
            // relays a copy of the request intent, so progress broadcasts carry the request's
            // extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(relayIntent));
            Downloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), relayIntent);
        } finally {
            // Runs on success, on IOException and on any other exception, releasing the lock only
            // if it is still held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Each broadcast helper copies the request's extras first and then puts its own values, so its
     * own keys replace any same-named ones from the request. CATEGORY_DEFAULT is added to every
     * broadcast.
     */
    private void broadcastDownloading(@Nullable String fromUri, @Nullable String toPath, @Nullable Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            Bundle extras = relayIntent.getExtras();
            if (extras != null) intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloaded(@Nullable String fromUri, @Nullable String toPath, @Nullable Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            Bundle extras = relayIntent.getExtras();
            if (extras != null) intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage may be null, for example from an IOException without a message.
     */
    private void broadcastError(@Nullable String fromUri, @Nullable String errorMessage, @Nullable Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            Bundle extras = relayIntent.getExtras();
            if (extras != null) intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the source URI on top of the request extras.
     */
    private void broadcastCancelled(@Nullable String fromUri, @Nullable Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            Bundle extras = relayIntent.getExtras();
            if (extras != null) intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is whatever Downloader last passed to setTotalBytes, or 0 before that call.
     */
    private void broadcastProgress(@Nullable String fromUri, long progressBytes, long totalBytes, @Nullable Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            Bundle extras = relayIntent.getExtras();
            if (extras != null) intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges Downloader's callbacks to broadcasts: it records the total size, sets the reporting
     * interval and returns the cancel flag from each onProgress.
     */
    private final class DownloadProgressListener implements Downloader.ProgressListener {
        /**
         * Set from the service by onStartCommand and onDestroy.
         */
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        DownloadProgressListener(@Nullable String fromUri, @Nullable Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Examples: 100 MiB total gives 5 MiB, 10 MiB total gives 2 MiB instead of 0.5 MiB,
            // and a total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% of the total, at least 2 MiB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to
            // Downloader.
            if (!cancelled) broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }
    }

    /**
     * Set in onCreate; sends only to receivers within this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel flags only the listener of the latest job.
     */
    DownloadProgressListener progressListener;

	/**
	 * A cancel request carries EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP, matched against
	 * the running job as in onStartCommand.
	 */
	public static final String ACTION_CANCEL = "com.zenvinia.quranpage30.FileDownloader.action.CANCEL";

	/**
	 * Request extras read by onHandleIntent; every one of them is relayed back on each broadcast.
	 */
	public static final String EXTRA_FROM_URI = "com.zenvinia.quranpage30.extra.FROM_URI";
	public static final String EXTRA_ACCEPT_HEADER = "com.zenvinia.quranpage30.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenvinia.quranpage30.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.zenvinia.quranpage30.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "com.zenvinia.quranpage30.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.zenvinia.quranpage30.extra.TO_PATH";

	/**
	 * Extras added to PROGRESS and ERROR broadcasts.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.zenvinia.quranpage30.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.zenvinia.quranpage30.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.zenvinia.quranpage30.extra.ERROR_MESSAGE";

	/**
	 * Actions of the local broadcasts, each of which also carries EXTRA_FROM_URI.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.zenvinia.quranpage30.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.zenvinia.quranpage30.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.zenvinia.quranpage30.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.zenvinia.quranpage30.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.zenvinia.quranpage30.FileDownloader.broadcast.CANCELLED";
}
