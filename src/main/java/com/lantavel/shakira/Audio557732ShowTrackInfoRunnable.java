/*
 * Shows the track-info dialog for an item without fetched metadata: it removes dialog 3 and clears
 * the pending item and task, then takes the title and description from the item, blanks the other
 * fields and shows dialog 2.
 */
package com.lantavel.shakira;

final class Audio557732ShowTrackInfoRunnable implements Runnable {
	
	final Audio557732 activity;
	final AudioItem item;

	Audio557732ShowTrackInfoRunnable(Audio557732 audio557732, AudioItem p_aiitem) {
		activity = audio557732;
		item = p_aiitem;
	}
	
	@Override
	public final void run() {
		
		activity.removeDialog(3);
		
		Audio557732.clearPendingTrackItem(activity);
		
		Audio557732.clearTrackInfoTask(activity);
		
		activity.trackInfoTitle = item.title;
		
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		
		Audio557732.resetTrackInfoScroll(activity);
		
		// The flag is set before showDialog(2), so it is already true when the dialog is created
		// or prepared.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	
}
