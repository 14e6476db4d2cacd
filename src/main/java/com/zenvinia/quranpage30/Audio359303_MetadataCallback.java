/*
 * Shows one item's tag metadata in dialog 2. It closes dialog 3, clears the owner's task and
 * pending item, fills the title and description from the item, and fills artist, album and year
 * from the result.
 */
package com.zenvinia.quranpage30;

final class Audio359303_MetadataCallback implements TrackInfoListener {
    final Audio359303 owner;

    final AudioItem item;

    Audio359303_MetadataCallback(Audio359303 audio359303, AudioItem audioItem) {
        this.owner = audio359303;

        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed on every result, null or not.
        this.owner.removeDialog(3);
        // The task and item are dropped before any field is written.
        this.owner.trackInfoTask = null; this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            // The values are copied as they are, so a null field inside a non-null result stays
            // null.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This is cleared so stream info from an earlier item is not shown with this track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset returns to the top for the new item.
        this.owner.trackInfoScrollY = 0;
        // This is set before showDialog so the dialog sees the flag already set.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
