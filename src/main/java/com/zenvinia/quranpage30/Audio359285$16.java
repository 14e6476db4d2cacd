package com.zenvinia.quranpage30;

/**
 * Listener for the stream metadata request of one item.
 */
final class Audio359285$16
implements StreamMetadataTask.Listener {
   final Audio359285 this$0;
   final AudioItem val$item;

   Audio359285$16(Audio359285 audio359285, AudioItem audioItem) {
      this.this$0 = audio359285;
      this.val$item = audioItem;
   }

   @Override
   public void onSuccess(ShoutcastInfo shoutcastInfo) {
      // Hands the info over together with the item captured at construction.
      this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
   }

   @Override
   public void onFailure(String html, int errorCode) {
      // Only error codes -1 and -3 fall through to store the html; every other code returns
      // without storing it.
      switch (errorCode) {
         default: {
            return;
         }
         case -3: 
         case -1: 
      }
      this.this$0.lastBadHtml = html;
   }
}
