/*
 * Fills Audio557780's track-info fields from the item alone, using its title and description, and
 * leaves artist, album, year and shoutcast empty. It then removes dialog 3 and shows dialog 2 in
 * its place.
 */
package com.lantavel.shakira;

final class ShowTrackInfoRunnable implements Runnable {
    
    ShowTrackInfoRunnable(final Audio557780 app, final AudioItem item) {
        this.audio = app;
        this.item = item;
    }
    
    final Audio557780 audio;
    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio557780.clearPendingTrackItem(this.audio);
        Audio557780.clearTrackInfoTask(this.audio);
        // Show track info
        this.audio.trackInfoTitle = this.item.title;
        // These are blanked so that values from a previously shown track do not appear.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio557780.resetTrackInfoScroll(this.audio);
        this.audio.isShowingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
