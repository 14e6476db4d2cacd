/*
 * Runs when a track's asset could not be opened. It closes dialog 3 and clears the owner's pending
 * task and item. The dialog fields get only the track's title and description, and dialog 2 opens.
 */
package com.zenvinia.quranpage30;

// Shows the track info dialog without metadata when the asset could not be opened.
final class Audio359257_AssetErrorRunnable implements Runnable {
	// implements a task completion handler
	
	final Audio359257 owner;
	final AudioItem trackItem;
	
	Audio359257_AssetErrorRunnable(Audio359257 owner, AudioItem trackItem) {
		this.owner = owner;
		this.trackItem = trackItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		// Both pending references are cleared, so the owner no longer holds the finished request.
		owner.pendingInfoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = trackItem.title;
		// Every metadata field is blanked so values from a track shown earlier do not appear. Only
		// the title and description come from the track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		// The scroll offset is reset so the new info is shown from the top.
		owner.trackInfoScrollY = 0;
		// The flag is set before showDialog, so it is already on when dialog 2 is created.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
