/*
 * Handles the metadata download for one clicked item: a result goes with the item to
 * Audio557765.showTrackInfo, and an error may keep its text in the owner's lastBadHtml.
 */
package com.lantavel.shakira;

final class Audio557765LoadCallback implements MetadataFetchTask.DownloadListener {
	final Audio557765 activity;
	final AudioItem item;

	Audio557765LoadCallback(Audio557765 activity, AudioItem item) 
	{ this.activity = activity; this.item = item; }

	@Override
	public final void onDownloaded(TrackMetadata metadata) 
	{
		Audio557765.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String str, int i) 
	{
		// keep the response text for error codes -3 and -1
		if (i == -3 || i == -1) {
			activity.lastBadHtml = str;
		}
	}
}
