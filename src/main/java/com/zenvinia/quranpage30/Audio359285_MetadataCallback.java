/*
 * Shows one item's tag metadata in dialog 2. It closes dialog 3, drops the owner's task and
 * pending item, fills the title and description from the item, and fills artist, album and year
 * from the result.
 */
package com.zenvinia.quranpage30;

final class Audio359285_MetadataCallback
implements TrackInfoListener {
   final Audio359285 owner;
   final AudioItem item;

   Audio359285_MetadataCallback(Audio359285 audio359285, AudioItem audioItem) {
      this.owner = audio359285;
      this.item = audioItem;
   }

   @Override
   public void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed on every result, null or not.
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null; this.owner.pendingTrackItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null trackInfo leaves artist, album and year empty rather than null.
      if (trackInfo != null) {
         // The values are copied as they are, so a null field inside a non-null result stays null.
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      // This path has no stream figures, so any earlier Shoutcast text is cleared.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      // The flag is set before showDialog, so dialog 2 is created with it on.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
