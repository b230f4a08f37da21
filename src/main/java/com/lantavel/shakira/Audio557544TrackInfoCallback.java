/*
 * Handles a TrackInfo result. It removes dialog 3 and clears the pending item, then fills the
 * owner's fields and shows dialog 2. Title and description always come from the AudioItem, while
 * artist, album and year come from the result when there is one.
 */
package com.lantavel.shakira;

final class Audio557544TrackInfoCallback
  implements TrackInfoListener
{
  final Audio557544 audio;
  final AudioItem item;

  Audio557544TrackInfoCallback(Audio557544 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio557544.clearPendingTrackItem(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result counts as having no info, so the three fields become empty strings rather than
    // null.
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
    // Shoutcast text is never taken from the result and is always cleared.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio557544.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    // The task is cleared only after every field is set, just before the dialog opens.
    Audio557544.clearTrackInfoTask(this.audio);
    this.audio.showDialog(2);
  }
}
