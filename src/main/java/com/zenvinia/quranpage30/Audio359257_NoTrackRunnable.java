/*
 * Ends a track info request that has no track: dialog 3 is removed and a long toast says the info
 * could not be got.
 */
package com.zenvinia.quranpage30;

import android.widget.Toast;

// Reports that there is no track to get info about.
final class Audio359257_NoTrackRunnable implements Runnable {
	// implements a task completion handler
	
	final Audio359257 owner;
	
	Audio359257_NoTrackRunnable(Audio359257 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only the dialog and a toast are touched; the track info fields and showingTrackInfo stay
		// as they were.
		owner.removeDialog(3);
		// The owner activity is the toast's context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
