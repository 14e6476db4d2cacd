/*
 * Ends a track info request that failed: dialog 3 is removed and a long toast reports that the
 * info could not be got.
 */
package com.zenvinia.quranpage30;

import android.widget.Toast;

// Reports that the track info could not be read.
final class Audio359265_NoTrackRunnable implements Runnable {
	// implements a task completion handler
	
	final Audio359265 owner;
	
	Audio359265_NoTrackRunnable(Audio359265 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only the dialog and a toast are touched; the track info fields and showingTrackInfo stay
		// as they were.
		owner.removeDialog(3);
		// The owner activity serves as the toast's context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
