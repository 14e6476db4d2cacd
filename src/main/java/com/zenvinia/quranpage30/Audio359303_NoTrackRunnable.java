/*
 * Failure path: removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.zenvinia.quranpage30;

import android.widget.Toast;

final class Audio359303_NoTrackRunnable implements Runnable {
    final Audio359303 owner;

    Audio359303_NoTrackRunnable(Audio359303 audio359303) {
        this.owner = audio359303;

    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
