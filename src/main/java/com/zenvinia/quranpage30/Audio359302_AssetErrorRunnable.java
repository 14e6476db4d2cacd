/*
 * Runs when an item's asset could not be opened. It closes dialog 3, drops the owner's metadata
 * task and pending item, and opens dialog 2 with only the title and description.
 */
package com.zenvinia.quranpage30;

final class Audio359302_AssetErrorRunnable implements Runnable {
    final Audio359302 owner;
    final AudioItem item;

    Audio359302_AssetErrorRunnable(Audio359302 audio359302, AudioItem audioitem) {
        owner = audio359302;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This is the same as the track-info callback but with no info, so every field except the
        // title and description is cleared.
        owner.removeDialog(3);
        // Both references are cleared, so the owner no longer holds the finished request.
        owner.metadataTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset returns to the top for the new info.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
