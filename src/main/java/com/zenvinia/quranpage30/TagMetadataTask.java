/*
 * A background task that reads the title, artist, album and year tags of one track and passes them
 * to a TrackInfoListener. Subclasses supply only setDataSource, which points the retriever at
 * their kind of source; the reading and the delivery are shared here.
 */
package com.zenvinia.quranpage30;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track's tags with MediaMetadataRetriever; the two tag tasks differ in their data source. */
abstract class TagMetadataTask<P> extends MetadataTask<P, TrackInfo> {
    private final TrackInfoListener listener;

    TagMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Throws IOException, or a RuntimeException, when the source cannot be opened; both end as a
     * null result.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read.
            setDataSource(retriever, sources[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            retriever.release();
            // A track with none of the four tags gives null rather than an empty TrackInfo.
            return title == null && artist == null && album == null && year == null
                    ? null : new TrackInfo(title, artist, album, year);
        } catch (IOException | RuntimeException e) {
            // the retriever throws for a source it cannot read
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener gets null both for an unreadable track and for one without tags.
        listener.onTrackInfo(info);
    }
}
