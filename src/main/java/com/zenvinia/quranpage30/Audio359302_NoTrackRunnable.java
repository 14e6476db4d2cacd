/*
 * Shows the failure as a long toast after dialog 3 is removed.
 */
package com.zenvinia.quranpage30;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of dialog 2.
 */
final class Audio359302_NoTrackRunnable implements Runnable {
    final Audio359302 owner;

    Audio359302_NoTrackRunnable(Audio359302 audio359302) {
        owner = audio359302;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner activity is the toast's context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
