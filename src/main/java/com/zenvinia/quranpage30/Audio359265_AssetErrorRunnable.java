/*
 * Runs when a track's asset could not be opened. It closes dialog 3 and clears the owner's task
 * and item. Only the title and description are filled in, and dialog 2 opens.
 */
package com.zenvinia.quranpage30;

// Shows the track info dialog without stream metadata.
final class Audio359265_AssetErrorRunnable implements Runnable {
	// implements a task completion handler
	
	final Audio359265 owner;
	final AudioItem trackItem;
	
	Audio359265_AssetErrorRunnable(Audio359265 owner, AudioItem trackItem) {
		this.owner = owner;
		this.trackItem = trackItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		// Both references are cleared together, so the owner holds no finished request.
		owner.infoTask = null; owner.trackInfoItem = null;

		owner.trackInfoTitle = trackItem.title;
		// Every metadata field is blanked so values from a track shown earlier do not appear. Only
		// the title and description come from the track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		// Resetting the scroll shows the new info from the top rather than where the last dialog
		// stopped.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
