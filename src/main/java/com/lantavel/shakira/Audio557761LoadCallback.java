/*
 * Receives the metadata download for one item and hands it to Audio557761.showTrackInfo; a failure
 * with code -3 or -1 keeps its text in lastBadHtml.
 */
package com.lantavel.shakira;

final class Audio557761LoadCallback implements MetadataFetchTask.DownloadListener {
	final Audio557761 owner;

	Audio557761LoadCallback(Audio557761 par1, AudioItem par2AudioItem) {
		owner = par1;
		item = par2AudioItem;
	}

	@Override
	public final void onDownloaded(TrackMetadata loadeditem) {
		Audio557761.showTrackInfo(owner, item, loadeditem);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) owner.lastBadHtml = s;
	}

	final AudioItem item;
}
