/*
 * Passes one item's stream metadata result to its screen. Success calls showTrackInfo with that
 * item; failure stores the URL for codes -3 and -1.
 */
package com.zenvinia.quranpage30;

final class Audio359302_ShoutcastCallback implements StreamMetadataTask.Listener {
    final Audio359302 owner;
    final AudioItem item;

    Audio359302_ShoutcastCallback(Audio359302 audio359302, AudioItem audioitem) {
        owner = audio359302;
        item = audioitem;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only codes -3 and -1 keep the url. All other errors are ignored.
        if (code != -3 && code != -1) {
            return;
        }
        // This owner keeps the URL in lastHtml, and each matching failure replaces the one before.
        owner.lastHtml = url;
    }
}
