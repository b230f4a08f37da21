/*
 * Shows the owner's track info dialog filled only from the item's title and description. It first
 * removes dialog 3 and clears the owner's pending item and lookup task. It then resets the scroll
 * offset and sets showingTrackInfo before showing dialog 2.
 */
package com.lantavel.shakira;

final class Audio557691ShowTrackInfoRunnable
implements Runnable {
    final Audio557691 owner;
    final AudioItem item;
    Audio557691ShowTrackInfoRunnable(Audio557691 parent, AudioItem track) {
        this.owner = parent;
        this.item = track;
    }
    @Override
    public final void run() {

        owner.removeDialog(3);

        Audio557691.clearPendingTrackItem(owner);

        Audio557691.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;
        // Cleared so that values from an earlier lookup do not carry over into this dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio557691.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
