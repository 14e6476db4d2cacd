/*
 * Runs when an item's asset could not be opened. It closes dialog 3, drops the owner's task and
 * pending item, and opens dialog 2 with only the item's title and description.
 */
package com.zenvinia.quranpage30;

final class Audio359303_AssetErrorRunnable implements Runnable {
    final Audio359303 owner;

    final AudioItem item;

    Audio359303_AssetErrorRunnable(Audio359303 audio359303, AudioItem audioItem) {
        this.owner = audio359303;

        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both references are cleared, so the owner keeps no finished request.
        this.owner.trackInfoTask = null; this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier item do not
        // show.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset for the new info.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
