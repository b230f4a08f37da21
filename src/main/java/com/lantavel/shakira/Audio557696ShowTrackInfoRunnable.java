/*
 * Runnable that removes the owner's dialog 3, clears its pending item and lookup task, and shows
 * dialog 2 with only the title and description taken from the item.
 */
package com.lantavel.shakira;

final class Audio557696ShowTrackInfoRunnable implements Runnable
{
	final Audio557696 owner;
	final AudioItem item;

	Audio557696ShowTrackInfoRunnable(final Audio557696 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Show the UI using the metadata stored with the track.
		owner.removeDialog(3);
		Audio557696.clearPendingTrackItem(owner);
		Audio557696.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;
		// Other fields are blanked so values from an earlier lookup do not remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio557696.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
