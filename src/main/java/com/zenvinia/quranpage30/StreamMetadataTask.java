/*
 * Fetches and parses a live stream's status page in the background, then reports to a listener.
 * doInBackground keeps the requested URL and a failure code in fields that onPostExecute reads to
 * choose onSuccess or onFailure. The second constructor adapts a MetadataTaskListener to this
 * Listener.
 */
package com.zenvinia.quranpage30;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast v1 status page, /7.html beside the stream URL, whose body is
 * "current,status,peak,max,unique,bitrate,title".
 */
public class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    /**
     * (.*?) stops at the first </body>; CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern STATUS_PAGE = Pattern.compile(
            "<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>", Pattern.CASE_INSENSITIVE);

    /** Receives the info, or the requested stream URL with -1 (no answer) or -3 (no status page). */
    public interface Listener {
        void onSuccess(ShoutcastInfo info);

        void onFailure(String url, int status);
    }

    private final Listener listener;
    private String url;
    /**
     * Set only on the failure paths of doInBackground.
     */
    private int status;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** A failure reaches this listener as {@link MetadataTaskListener#onError} with the empty info. */
    public StreamMetadataTask(final MetadataTaskListener listener) {
        // Maps success to onResult and every failure, whatever its status, to onError.
        this(new Listener() {
            @Override
            public void onSuccess(ShoutcastInfo info) {
                listener.onResult(info);
            }

            @Override
            public void onFailure(String url, int status) {
                listener.onError(ShoutcastInfo.empty());
            }
        });
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            try {
                // A non-200 answer leaves no scanner, which counts as no status page.
                Scanner page = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? new Scanner(connection.getInputStream(), "UTF-8") : null;
                // Horizon 0 searches the whole body, however long.
                if (page == null || page.findWithinHorizon(STATUS_PAGE, 0) == null) {
                    status = -3;
                    return null;
                }
                MatchResult m = page.match();
                return new ShoutcastInfo(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                        Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), m.group(7));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a bad URL, a refused connection and read errors.
            status = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onSuccess(info);
        } else {
            listener.onFailure(url, status);
        }
    }
}
