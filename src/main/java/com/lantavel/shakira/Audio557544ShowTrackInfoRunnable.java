/*
 * Opens track info using only the AudioItem. It removes dialog 3, clears the pending item and the
 * task, fills the title and description from the item, blanks the other fields, then shows dialog
 * 2.
 */
package com.lantavel.shakira;

final class Audio557544ShowTrackInfoRunnable
  implements Runnable
{
  final Audio557544 audio;
  final AudioItem item;

  Audio557544ShowTrackInfoRunnable(Audio557544 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio557544.clearPendingTrackItem(this.audio);
    Audio557544.clearTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Empty strings replace any values left from an earlier track, so no stale artist, album, year
    // or shoutcast text appears.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio557544.resetTrackInfoScroll(this.audio);
    // The flag and the reset scroll are set before showDialog(2).
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
