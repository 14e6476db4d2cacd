/*
 * Declares the callback through which a live stream's track-info task reports to its screen, with
 * failure routed to the same result path by default.
 */
package com.zenvinia.quranpage30;

/**
 * What a screen gives a live stream's "Track info" task: the stream's info, or
 * {@link ShoutcastInfo#empty()} when nothing could be read.
 */
public interface MetadataTaskListener {
    /**
     * This gets the stream's data, or ShoutcastInfo.empty() when nothing was found.
     */
    void onResult(ShoutcastInfo info);

    /** Nothing could be read; unless a screen handles this apart, it is an empty result. */
    default void onError(ShoutcastInfo info) {
        onResult(info);
    }
}
