/*
 * Answers which player type plays podcast episodes; the answer never changes.
 */
package com.zenvinia.quranpage30;

import android.content.Context;

public class PodcastPreferences {
    /** The app has no setting for it: episodes are always streamed. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
