/*
 * Passes one item's stream metadata result to its screen. Success calls showTrackInfo; failure
 * only records the URL.
 */
package com.zenvinia.quranpage30;

/**
 * Listener for the stream metadata request of one item.
 */
final class Audio359285_ShoutcastCallback
implements StreamMetadataTask.Listener {
   final Audio359285 owner;
   final AudioItem item;

   Audio359285_ShoutcastCallback(Audio359285 audio359285, AudioItem audioItem) {
      this.owner = audio359285;
      this.item = audioItem;
   }

   @Override
   public void onSuccess(ShoutcastInfo shoutcastInfo) {
      // Hands the info over together with the item captured at construction.
      this.owner.showTrackInfo(this.item, shoutcastInfo);
   }

   @Override
   public void onFailure(String url, int errorCode) {
      // Only error codes -1 and -3 fall through to store the url; every other code returns
      // without storing it.
      switch (errorCode) {
         // Every code except -3 and -1 leaves here.
         default: {
            return;
         }
         // These two cases have no body and fall through to the assignment after the switch.
         case -3: 
         case -1: 
      }
      // Only the latest matching URL is kept, and failure never calls showTrackInfo.
      this.owner.lastBadHtml = url;
   }
}
