/*
 * Opens dialog 2 for an item using only its title and description, blanking the artist, album,
 * year and shoutcast fields, once dialog 3 is closed and the owner's clear helpers have run.
 */
package com.lantavel.shakira;

final class Audio557761ShowTrackInfoRunnable implements Runnable {
	final Audio557761 owner;

	Audio557761ShowTrackInfoRunnable(Audio557761 par1, AudioItem par2AudioItem) {
		owner = par1;
		item = par2AudioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio557761.clearPendingTrackItem(owner);
		Audio557761.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio557761.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
}
