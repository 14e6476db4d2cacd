/*
 * Receives one track's tag metadata and shows it in dialog 2. It closes dialog 3, clears the
 * owner's task and item, fills the title and description from the track, and fills artist, album
 * and year from the result.
 */
package com.zenvinia.quranpage30;

// Listener that shows the track info dialog once the track metadata has been read.
final class Audio359265_MetadataCallback implements TrackInfoListener {
	// implements task Success handler
	
	final Audio359265 owner;
	final AudioItem trackItem;
	
	Audio359265_MetadataCallback(Audio359265 owner, AudioItem trackItem) {
		this.owner = owner;
		this.trackItem = trackItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		// Dialog 3 is removed whether or not metadata came back.
		owner.removeDialog(3);

		// The task and item are dropped on every result, including a null one.
		owner.infoTask = null; owner.trackInfoItem = null;
		
		owner.trackInfoTitle = trackItem.title;
		// Blank strings replace missing metadata, so fields from a track shown earlier do not
		// linger.
		if (trackMetadata != null) {
			// The values are copied as they are, so a null field inside a non-null result stays
			// null.
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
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
		// The flag is set before showDialog, so dialog 2 is created with it already on.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
