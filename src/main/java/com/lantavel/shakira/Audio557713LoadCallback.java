/*
 * Passes MetadataFetchTask results for one item to Audio557713: metadata goes to showTrackInfo,
 * and errors only update lastBadHtml.
 */
package com.lantavel.shakira;

final class Audio557713LoadCallback
	implements MetadataFetchTask.DownloadListener
{
	final Audio557713 audio; final AudioItem item;

	Audio557713LoadCallback(Audio557713 parent, AudioItem audioItem)
	{
		audio = parent;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(final TrackMetadata metadata)
	{
		Audio557713.showTrackInfo(audio, item, metadata);
	}

	@Override
	public final void onError(final String title, final int resultCode)
	{
		switch (resultCode)
		{
			// Codes -3 and -1 store the string argument, the error message, in lastBadHtml; other
			// codes do nothing.
			case -3:
			case -1:
			audio.lastBadHtml = title;
		}
	}
}
