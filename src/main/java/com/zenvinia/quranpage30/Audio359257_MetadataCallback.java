/*
 * Receives the tag metadata read for one track and shows it in dialog 2. It closes dialog 3 and
 * clears the owner's pending task and item. It copies the track's title and description, plus the
 * artist, album and year from the result, before opening the dialog.
 */
package com.zenvinia.quranpage30;

// Listener that shows the track info dialog once the track metadata has been read.
final class Audio359257_MetadataCallback implements TrackInfoListener {
	// implements task Success handler
	
	final Audio359257 owner;
	final AudioItem trackItem;
	
	Audio359257_MetadataCallback(Audio359257 owner, AudioItem trackItem) {
		this.owner = owner;
		this.trackItem = trackItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed on every result, including a null one.
		owner.removeDialog(3);

		// The pending task and item are dropped before any field is written.
		owner.pendingInfoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = trackItem.title;
		// Blank strings replace missing metadata, so fields from a track shown earlier do not
		// linger.
		if (trackInfo != null) {
			// The result's fields are copied as they are, so a null artist, album or year inside a
			// non-null result stays null.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This path has no stream metadata, so the Shoutcast field is cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackItem.description;
		// The fields are filled before the scroll offset is reset and showDialog runs.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
