package com.lantavel.shakira;

final class Audio557691Closure18
implements Runnable {
    final Audio557691 owner;
    final AudioItem item;
    Audio557691Closure18(Audio557691 parent, AudioItem track) {
        this.owner = parent;
        this.item = track;
    }
    @Override
    public final void run() {

        owner.removeDialog(3);

        Audio557691.access$5300(owner);

        Audio557691.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio557691.access$5100(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
