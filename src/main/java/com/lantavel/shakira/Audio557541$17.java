/*
 * Callback that fills Audio557541's track info fields for one AudioItem and then shows the info
 * dialog. A null TrackInfo still opens the dialog, with empty artist, album and year, and the
 * title and description always come from the item.
 */
package com.lantavel.shakira;

final class Audio557541$17 implements TrackInfoCallback {
    final Audio557541 audio;
    final AudioItem item;

    Audio557541$17(Audio557541 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
    	
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and clearTrackInfo runs before the fields
        // are set so no value from an earlier track stays behind.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        return;
    }
}
