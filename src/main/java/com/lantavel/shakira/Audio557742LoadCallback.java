package com.lantavel.shakira;

/**
 * Listener for the track data of one clicked AudioItem.
 */
final class Audio557742LoadCallback implements MetadataFetchTask.DownloadListener
{
    final Audio557742 owner;
    final AudioItem item;

    Audio557742LoadCallback(Audio557742 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackMetadata result)
    {
        Audio557742.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String errormsg, int errorcode)
    {
        // Only these error codes keep their message.
        if (errorcode == -3 || errorcode == -1)
        {
            // Any other code leaves lastBadHtml holding its earlier value, so it may still
            // describe an older failure.
            owner.lastBadHtml = errormsg;
        }
    }
}
