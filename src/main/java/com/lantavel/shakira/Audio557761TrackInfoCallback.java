/*
 * Shows one item's track info on the owner. It closes dialog 3, sets the title and description
 * from the item and the tags from the result, then opens dialog 2.
 */
package com.lantavel.shakira;

final class Audio557761TrackInfoCallback implements TrackInfoListener {
	final Audio557761 owner;

	Audio557761TrackInfoCallback(Audio557761 par1, AudioItem par2AudioItem) {
		owner = par1;
		item = par2AudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio557761.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// A missing result leaves artist, album and year as empty strings, and the dialog opens
		// anyway.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio557761.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio557761.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}

	final AudioItem item;
}
