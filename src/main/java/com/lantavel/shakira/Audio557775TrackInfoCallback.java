/*
 * Shows the track info for one item once a TrackInfo arrives. Dialog 3 is closed, the title and
 * description come from the item, artist, album and year come from the result, and dialog 2 opens
 * last.
 */
package com.lantavel.shakira;

final class Audio557775TrackInfoCallback implements TrackInfoListener {
  final Audio557775 outer;

  final AudioItem item;

  Audio557775TrackInfoCallback(Audio557775 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audio557775.clearPendingTrackItem(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result is shown too, with those three tags as empty strings.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio557775.resetTrackInfoScroll(this.outer);
    this.outer.showingTrackInfo = true;
    Audio557775.clearTrackInfoTask(this.outer);
    this.outer.showDialog(2);
  }
}
