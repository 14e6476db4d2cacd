/*
 * Shows one item's tag metadata in dialog 2. It closes dialog 3, clears the owner's metadata task
 * and pending item, fills the title and description from the item, and fills artist, album and
 * year from the result when there is one.
 */
package com.zenvinia.quranpage30;

final class Audio359302_MetadataCallback implements TrackInfoListener {
    final Audio359302 owner;
    final AudioItem item;

    Audio359302_MetadataCallback(Audio359302 audio359302, AudioItem audioitem) {
        owner = audio359302;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed first so that it does not stay on screen under dialog 2.
        owner.removeDialog(3);
        // The task and item are dropped on every result, including a null one.
        owner.metadataTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Without track info the dialog shows only the item's title and description. The other
        // fields are cleared so that values from an earlier item do not remain.
        if (trackinfo != null) {
            // The values are copied as they are, so a null field inside a non-null result stays
            // null.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path has no stream figures, so earlier Shoutcast text is cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog, so dialog 2 is created with it on.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
