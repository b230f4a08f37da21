/*
 * Fills the owner's track-info fields for one item from its title, its description and a TrackInfo
 * result, then closes dialog 3 and opens dialog 2 with showingTrackInfo set.
 */
package com.lantavel.shakira;

final class Audio557755TrackInfoCallback implements TrackInfoListener {

	final Audio557755 owner;
	final AudioItem item;

	Audio557755TrackInfoCallback(final Audio557755 playerActivity1, final AudioItem audioItem) {
		owner = playerActivity1;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio557755.clearPendingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// Without a result the dialog still opens, with artist, album and year blank rather than
		// null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio557755.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio557755.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
};
