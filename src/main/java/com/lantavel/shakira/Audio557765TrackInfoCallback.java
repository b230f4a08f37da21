/*
 * Fills the owner's trackTitle, trackArtist and related fields from one item and its TrackInfo,
 * closing dialog 3 first and opening dialog 2 last with showingTrackInfo set.
 */
package com.lantavel.shakira;

final class Audio557765TrackInfoCallback implements TrackInfoListener {
	final Audio557765 activity;
	final AudioItem item;

	Audio557765TrackInfoCallback(Audio557765 activity, AudioItem item) 
	{ this.activity = activity; this.item = item; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		activity.removeDialog(3);
		Audio557765.clearPendingTrackItem(activity);
		activity.trackTitle = item.title;

		// A null result blanks artist, album and year, and dialog 2 still opens.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio557765.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio557765.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
