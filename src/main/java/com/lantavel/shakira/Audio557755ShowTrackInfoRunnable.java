/*
 * Shows dialog 2 for a clicked item from its own title and description alone, with artist, album,
 * year and shoutcast blank, after closing dialog 3 and running the owner's clear helpers.
 */
package com.lantavel.shakira;

final class Audio557755ShowTrackInfoRunnable implements Runnable {

	final Audio557755 owner;
	final AudioItem item;

	Audio557755ShowTrackInfoRunnable(final Audio557755 playerActivity1, final AudioItem audioItem) {
		owner = playerActivity1;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio557755.clearPendingTrackItem(owner);
		Audio557755.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio557755.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
};
