/*
 * Fills the activity's track-info fields when a lookup finishes, then shows dialog 2. Title and
 * description always come from the item, while artist, album and year come from the result.
 */
package com.lantavel.shakira;

final class Audio557732TrackInfoCallback implements TrackInfoListener {
	
	final Audio557732 activity;
	final AudioItem item;
	
	Audio557732TrackInfoCallback(Audio557732 audio557732, AudioItem audioItem) {
		
		activity = audio557732;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
		activity.removeDialog(3);
		Audio557732.clearPendingTrackItem(activity);
		
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The shoutcast field is reset to empty even when a result arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio557732.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		Audio557732.clearTrackInfoTask(activity);
		
		activity.showDialog(2);
		
	}
}
