package com.zenvinia.quranpage30;

final class Audio359302$17 implements TrackInfoCallback {
    final Audio359302 owner;
    final AudioItem item;

    Audio359302$17(Audio359302 audio359302, AudioItem audioitem) {
        owner = audio359302;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed first so that it does not stay on screen under dialog 2.
        owner.removeDialog(3);
        Audio359302.access$5300(owner);
        owner.infoName = item.name;
        // Without track info the dialog shows only the item's name and URL. The other fields are
        // cleared so that values from an earlier item do not remain.
        if (trackinfo != null) {
            owner.infoTitle = trackinfo.title;
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
        } else {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        Audio359302.access$5100(owner);
        owner.trackInfoShown = true;
        Audio359302.access$5500(owner);
        owner.showDialog(2);
    }
}
