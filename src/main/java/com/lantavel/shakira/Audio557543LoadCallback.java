/*
 * Receives the result of a metadata download for one track. On success it passes the item and
 * metadata to Audio557543.showTrackInfo. On error code -3 or -1 it stores the returned html in
 * lastBadHtml.
 */
package com.lantavel.shakira;

final class Audio557543LoadCallback
  implements MetadataFetchTask.DownloadListener
{
  final Audio557543 audio;
  final AudioItem item;

  Audio557543LoadCallback(Audio557543 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackMetadata metadata)
  {
    Audio557543.showTrackInfo(this.audio, this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
