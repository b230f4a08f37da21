/*
 * Receives a TrackInfo for one item, copies its artist, album and year along with the item's title
 * and description into Audio557780, then removes dialog 3 and shows dialog 2.
 */
package com.lantavel.shakira;

// Called when track info has been loaded
final class TrackInfoCallback implements com.lantavel.shakira.TrackInfoListener {
    
    TrackInfoCallback(final Audio557780 app, final AudioItem item) {
        this.audio = app;
        this.item = item;
    }
    
    final Audio557780 audio;
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        Audio557780.clearPendingTrackItem(audio);
        // Show track info
        this.audio.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year empty.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio557780.resetTrackInfoScroll(this.audio);
        this.audio.isShowingTrackInfo = true;
        // The task is cleared just before the dialog is shown, whereas ShowTrackInfoRunnable
        // clears it before filling the fields.
        Audio557780.clearTrackInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
