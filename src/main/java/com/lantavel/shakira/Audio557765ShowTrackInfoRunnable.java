/*
 * Shows dialog 2 for an item from its title and description alone. This owner's fields are named
 * trackTitle, trackArtist and so on, and artist, album, year and shoutcast are set blank.
 */
package com.lantavel.shakira;

final class Audio557765ShowTrackInfoRunnable implements Runnable {
	final Audio557765 activity;
	final AudioItem item;

	Audio557765ShowTrackInfoRunnable(Audio557765 activity, AudioItem item) 
	{ this.activity = activity; this.item = item; }

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Audio557765.clearPendingTrackItem(activity);
		Audio557765.clearTrackInfoTask(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio557765.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
