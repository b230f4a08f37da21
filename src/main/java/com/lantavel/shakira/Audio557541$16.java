/*
 * Listener that forwards metadata for one AudioItem to Audio557541's showTrackInfo, or keeps the
 * error text in lastBadHtml.
 */
package com.lantavel.shakira;

final class Audio557541$16 implements MetadataFetchTask.DownloadListener {
    final Audio557541 audio;
    final AudioItem item;

    Audio557541$16(Audio557541 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
		return;
	}

	@Override
	public final void onLoadError(String errorInfo, int errorId) {
		// Only error ids -1 and -3 keep their text; any other id is ignored and lastBadHtml is
		// left as it was.
		if ((errorId == -3) || (errorId == -1)) {
			this.audio.lastBadHtml = errorInfo;
		}
	}
}
