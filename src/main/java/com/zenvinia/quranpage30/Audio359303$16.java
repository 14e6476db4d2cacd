package com.zenvinia.quranpage30;

final class Audio359303$16 implements StreamMetadataTask.Listener {
    final Audio359303 this$0;

    final AudioItem val$item;

    Audio359303$16(Audio359303 audio359303, AudioItem audioItem) {
        this.this$0 = audio359303;

        this.val$item = audioItem;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String html, int error) {
        // Only these two error codes keep the returned HTML. All other codes are ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
