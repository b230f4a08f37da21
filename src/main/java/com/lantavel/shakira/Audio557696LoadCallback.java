/*
 * Connects a MetadataFetchTask to Audio557696: a successful download passes the item and its
 * metadata to Audio557696.showTrackInfo, and an error only records its message.
 */
package com.lantavel.shakira;

final class Audio557696LoadCallback implements MetadataFetchTask.DownloadListener
{
	final Audio557696 owner;
	final AudioItem item;

	Audio557696LoadCallback(
		final Audio557696 owner,
		final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackMetadata trackMetadata)
	{
		Audio557696.showTrackInfo(owner, item, trackMetadata);
	}

	@Override
	public final void onError(final String message, final int responseCode)
	{
		// Only codes -3 and -1 store the message in lastBadHtml; other error codes are ignored.
		if ((responseCode == -3) ||
			(responseCode == -1))
		{
			owner.lastBadHtml = message;
		}
	}
}
