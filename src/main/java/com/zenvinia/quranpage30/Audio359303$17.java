package com.zenvinia.quranpage30;

final class Audio359303$17 implements TrackInfoListener {
    final Audio359303 this$0;

    final AudioItem val$item;

    Audio359303$17(Audio359303 audio359303, AudioItem audioItem) {
        this.this$0 = audio359303;

        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This is cleared so stream info from an earlier item is not shown with this track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // This is set before showDialog so the dialog sees the flag already set.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
