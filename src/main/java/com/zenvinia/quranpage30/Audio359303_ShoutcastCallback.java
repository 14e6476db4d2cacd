/*
 * Passes one item's stream metadata result to its screen. Success calls showTrackInfo with that
 * item; failure only keeps the URL for two codes.
 */
package com.zenvinia.quranpage30;

final class Audio359303_ShoutcastCallback implements StreamMetadataTask.Listener {
    final Audio359303 owner;

    final AudioItem item;

    Audio359303_ShoutcastCallback(Audio359303 audio359303, AudioItem audioItem) {
        this.owner = audio359303;

        this.item = audioItem;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastInfo) {
        // The item captured at construction goes along, so the info is shown for the item that was
        // requested.
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String url, int error) {
        // Only these two error codes keep the stream URL. All other codes are ignored.
        if (error == -3 || error == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
