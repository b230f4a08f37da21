/*
 * Forwards the metadata-fetch result for one AudioItem to Audio557780: success shows the track
 * info, and two error codes keep the report text.
 */
package com.lantavel.shakira;

// Receives the result of loading a track's metadata
final class LoadCallback implements com.lantavel.shakira.MetadataFetchTask.DownloadListener {
    
    LoadCallback(final Audio557780 app, final AudioItem item) {
        this.audio = app;
        this.item = item;
    }
    
    final Audio557780 audio;
    final AudioItem item;
    
    @Override
    public final void onDownloaded(final com.lantavel.shakira.TrackMetadata metadata) {
        Audio557780.showTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(final String report, final int error) {
        // Only codes -3 and -1 store the report in lastBadHtml; any other code is ignored and
        // nothing is shown.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = report;
                break;
        }
    }
}
