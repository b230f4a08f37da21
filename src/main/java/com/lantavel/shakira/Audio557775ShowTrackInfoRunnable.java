/*
 * Opens dialog 2 for a clicked item without fetched tags. Dialog 3 is closed, the owner's
 * clearPendingTrackItem and clearTrackInfoTask run, the title and description come from the item,
 * and artist, album, year and shoutcast are blanked.
 */
package com.lantavel.shakira;

final class Audio557775ShowTrackInfoRunnable implements Runnable {
  final Audio557775 outer;

  final AudioItem item;

  Audio557775ShowTrackInfoRunnable(Audio557775 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audio557775.clearPendingTrackItem(this.outer);
    Audio557775.clearTrackInfoTask(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio557775.resetTrackInfoScroll(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
