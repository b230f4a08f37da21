/*
 * Runnable that closes the owner's dialog 3, clears its pending item and task, and opens dialog 2
 * with the item's title and description, every other field blank and the scroll reset to the top.
 */
package com.lantavel.shakira;

final class Audio557713ShowTrackInfoRunnable
	implements Runnable
{
	final Audio557713 audio;
	final AudioItem item;

	Audio557713ShowTrackInfoRunnable(final Audio557713 parent, final AudioItem theItem)
	{
		audio = parent;
		item = theItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio557713.clearPendingTrackItem(audio);
		Audio557713.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio557713.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
