/*
 * Handles one item's metadata download. Success passes owner, item and metadata to
 * Audio557755.showTrackInfo; an error keeps its page text in lastBadHtml only for codes -3 and -1.
 */
package com.lantavel.shakira;

final class Audio557755LoadCallback implements MetadataFetchTask.DownloadListener {

	final Audio557755 owner;
	final AudioItem item;

	Audio557755LoadCallback(final Audio557755 playerActivity1, final AudioItem audioItem) {
		owner = playerActivity1;
		item = audioItem;
	}

	@Override
	public final void onError(final String page, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = page;
		}
	}

	@Override
	public final void onDownloaded(final TrackMetadata metadata) {
		Audio557755.showTrackInfo(owner, item, metadata);
	}
};
