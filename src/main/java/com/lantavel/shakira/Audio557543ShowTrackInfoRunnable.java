/*
 * Runnable that opens the track info dialog (id 2) for an item without fetched metadata. It closes
 * progress dialog 3 and clears the pending item and task. It takes the title and description from
 * the item, blanks the other fields and resets the scroll.
 */
package com.lantavel.shakira;

final class Audio557543ShowTrackInfoRunnable
  implements Runnable
{
  final Audio557543 audio;
  final AudioItem item;

  Audio557543ShowTrackInfoRunnable(Audio557543 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio557543.clearPendingTrackItem(this.audio);
    Audio557543.clearTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio557543.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
