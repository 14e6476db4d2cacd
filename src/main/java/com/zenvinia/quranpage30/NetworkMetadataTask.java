/*
 * Supplies the one step TagMetadataTask leaves open: pointing the retriever at a remote URL.
 */
package com.zenvinia.quranpage30;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track, given by its URL. */
public class NetworkMetadataTask extends TagMetadataTask<String> {
    public NetworkMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map, so the request goes out without extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
