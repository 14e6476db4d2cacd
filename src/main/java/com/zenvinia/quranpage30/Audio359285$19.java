package com.zenvinia.quranpage30;

import android.widget.Toast;

final class Audio359285$19
implements Runnable {
   final Audio359285 this$0;

   Audio359285$19(Audio359285 audio359285) {
      this.this$0 = audio359285;
   }

   @Override
   public void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
