/*
 * Receives metadata download results for Audio557691. On success it forwards the owner, the stored
 * item and the metadata to Audio557691.showTrackInfo. Failures with code -3 or -1 record the
 * returned text on the owner.
 */
package com.lantavel.shakira;

final class Audio557691LoadCallback
implements
MetadataFetchTask.DownloadListener {

    final Audio557691 owner;
    final AudioItem item;

    Audio557691LoadCallback(Audio557691 parent, AudioItem track) {
        this.owner = parent;
        this.item = track;
    }

    @Override
    public final void onDownloaded(TrackMetadata metadata) {
        Audio557691.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String content_url, int errorCode) {
        // only these two error codes keep the failing content
        if (errorCode == -3
                || errorCode == -1) {
            // This overwrites any earlier lastBadHtml on the owner.
            owner.lastBadHtml = content_url;
        }
    }

}
