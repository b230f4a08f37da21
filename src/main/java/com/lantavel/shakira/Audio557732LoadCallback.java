/*
 * Bridges a metadata fetch for one item back to the activity: success passes the result to
 * showTrackInfo, while an error only records its message.
 */
package com.lantavel.shakira;

// Receives the fetched track metadata or an error for the item
final class Audio557732LoadCallback implements MetadataFetchTask.DownloadListener {
	
	final Audio557732 activity;
	final AudioItem item;

	Audio557732LoadCallback(Audio557732 audio557732, AudioItem p_aiitem) {
		
		this.activity = audio557732;
		this.item = p_aiitem;
	}
	
	@Override
	public final void onDownloaded(TrackMetadata p_MetadataToReturn) {
		Audio557732.showTrackInfo(activity, this.item, p_MetadataToReturn);
	}
	
	@Override
	public final void onError(String errorMessage, int i) {
		// Only codes -3 and -1 store the message in lastError; any other code leaves the activity
		// unchanged.
		if(	(i != -3)	&& 	(i != -1)	) {
			return;
		}
		activity.lastError = errorMessage;
	}
	
}
