/*
 * Receives a track info lookup for one item and shows dialog 2 with it. It first closes progress
 * dialog 3 and clears the pending item. Artist, album and year are copied from the result, or
 * blanked when the result is null. Title and description come from the item, the shoutcast text is
 * always blanked, the scroll is reset and the task is cleared before the dialog opens.
 */
package com.lantavel.shakira;

final class Audio557543TrackInfoCallback
  implements TrackInfoListener
{
  final Audio557543 audio;
  final AudioItem item;

  Audio557543TrackInfoCallback(Audio557543 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio557543.clearPendingTrackItem(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio557543.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    Audio557543.clearTrackInfoTask(this.audio);
    this.audio.showDialog(2);
  }
}
