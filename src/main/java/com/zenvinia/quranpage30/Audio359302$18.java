package com.zenvinia.quranpage30;

final class Audio359302$18 implements Runnable {
    final Audio359302 owner;
    final AudioItem item;

    Audio359302$18(Audio359302 audio359302, AudioItem audioitem) {
        owner = audio359302;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This is the same as the track-info callback but with no info, so every field except the
        // name and URL is cleared.
        owner.removeDialog(3);
        Audio359302.access$5300(owner);
        Audio359302.access$5500(owner);
        owner.infoName = item.name;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio359302.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
