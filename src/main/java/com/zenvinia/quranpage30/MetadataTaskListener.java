package com.zenvinia.quranpage30;

/**
 * What a screen gives any "Track info" task when it shows only stream info: a stream's info, or
 * {@link ShoutcastInfo#empty()} from a tag task or when nothing could be read.
 */
public interface MetadataTaskListener {
    void onResult(ShoutcastInfo info);

    /** Nothing could be read; unless a screen handles this apart, it is an empty result. */
    default void onError(ShoutcastInfo info) {
        onResult(info);
    }
}
