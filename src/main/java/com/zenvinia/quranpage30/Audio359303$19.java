package com.zenvinia.quranpage30;

import android.widget.Toast;

final class Audio359303$19 implements Runnable {
    final Audio359303 this$0;

    Audio359303$19(Audio359303 audio359303) {
        this.this$0 = audio359303;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
