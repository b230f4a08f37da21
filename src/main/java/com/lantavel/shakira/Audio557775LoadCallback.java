/*
 * Listens for one item's metadata download. Success calls Audio557775.showTrackInfo with the
 * owner, item and metadata; failure stores the text in lastBadHtml only for codes -3 and -1.
 */
package com.lantavel.shakira;

final class Audio557775LoadCallback implements MetadataFetchTask.DownloadListener {
  final Audio557775 outer;

  final AudioItem item;

  Audio557775LoadCallback(Audio557775 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onError(String info, int code) {
    if (code == -3 || code == -1) {
      this.outer.lastBadHtml = info;
    }
  }

  @Override
  public final void onDownloaded(TrackMetadata metadata) {
    Audio557775.showTrackInfo(this.outer, this.item, metadata);
  }
}
