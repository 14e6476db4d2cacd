/*
 * Callback that a tag task calls once with what it read.
 */
package com.zenvinia.quranpage30;

/** Receives the tags a tag task read: null when the track has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
