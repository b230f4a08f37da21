/*
 * Fills the owner's track info fields from a lookup result and the item, then shows dialog 2.
 * Artist, album and year are blank when the result is null, and shoutcast is always blank.
 */
package com.lantavel.shakira;

final class Audio557713TrackInfoCallback implements TrackInfoListener
{
	final Audio557713 audio;
	final AudioItem item;

	Audio557713TrackInfoCallback(final Audio557713 parent, final AudioItem theItem)
	{
		audio = parent;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo currTrackInfo)
	{
		audio.removeDialog(3);
		Audio557713.clearPendingTrackItem(audio);
		audio.trackInfoTitle = item.title;
		if (currTrackInfo != null)
		{
			audio.trackInfoArtist = currTrackInfo.artist;
			audio.trackInfoAlbum = currTrackInfo.album;
			audio.trackInfoYear = currTrackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio557713.resetTrackInfoScroll(audio);
		// The flag is set, and the task reference cleared, before showDialog so both are in place
		// when the dialog opens.
		audio.showingTrackInfo = true;
		Audio557713.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
