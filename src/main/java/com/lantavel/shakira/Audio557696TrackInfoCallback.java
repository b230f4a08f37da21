/*
 * Receives a track info lookup result for one item and shows it in the owner's dialog 2. Title and
 * description come from the item, and artist, album and year come from the TrackInfo when it is
 * not null.
 */
package com.lantavel.shakira;

final class Audio557696TrackInfoCallback implements TrackInfoListener
{
	final Audio557696 owner;
	final AudioItem item;

	Audio557696TrackInfoCallback(final Audio557696 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio557696.clearPendingTrackItem(owner);

		owner.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result leaves these blank but still opens the dialog.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio557696.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		Audio557696.clearTrackInfoTask(owner);
	
		owner.showDialog(2);
	}
}
