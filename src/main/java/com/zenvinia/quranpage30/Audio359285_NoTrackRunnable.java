/*
 * Failure path: removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.zenvinia.quranpage30;

import android.widget.Toast;

final class Audio359285_NoTrackRunnable
implements Runnable {
   final Audio359285 owner;

   Audio359285_NoTrackRunnable(Audio359285 audio359285) {
      this.owner = audio359285;
   }

   @Override
   public void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
