/*
 * Delivers a track info lookup result for one item into the owner and opens its track info dialog.
 * Title and description always come from the item; artist, album and year come from the TrackInfo
 * when one is given. The pending item is cleared at once, but the lookup task only just before
 * showDialog(2).
 */
package com.lantavel.shakira;

final class Audio557691TrackInfoCallback
implements TrackInfoListener {
    final Audio557691 owner;
    final AudioItem item;
    Audio557691TrackInfoCallback(Audio557691 parent, AudioItem track) {
        this.owner = parent;
        this.item = track;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);

        Audio557691.clearPendingTrackItem(owner);

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blank.
        if (trackInfo != null){
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio557691.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;

        Audio557691.clearTrackInfoTask(owner);

        owner.showDialog(2);
    }
}
