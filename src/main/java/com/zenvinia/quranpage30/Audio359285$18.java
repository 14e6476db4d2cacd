package com.zenvinia.quranpage30;

final class Audio359285$18
implements Runnable {
   final Audio359285 this$0;
   final AudioItem val$item;

   Audio359285$18(Audio359285 audio359285, AudioItem audioItem) {
      this.this$0 = audio359285;
      this.val$item = audioItem;
   }

   @Override
   public void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null; this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
