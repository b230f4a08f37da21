/*
 * Runnable that shows Audio557541's track info dialog for one AudioItem using only the item's
 * title and description. The artist, album, year and shoutcast fields are all set to empty
 * strings.
 */
package com.lantavel.shakira;

final class Audio557541$18 implements Runnable {
    final Audio557541 audio;
    final AudioItem item;

    Audio557541$18(Audio557541 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

	@Override
	public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
		return;
	}
}
