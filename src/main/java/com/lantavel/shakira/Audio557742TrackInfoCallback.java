/*
 * Turns a TrackInfo for one item into the owner's dialog 2. It closes dialog 3, takes the title
 * and description from the item and artist, album and year from the result, then sets
 * showingTrackInfo before opening the dialog.
 */
package com.lantavel.shakira;

final class Audio557742TrackInfoCallback
        implements TrackInfoListener
{
    final Audio557742 owner;
    final AudioItem item;

    Audio557742TrackInfoCallback(Audio557742 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        Audio557742.clearPendingTrackItem(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank tags instead of nulls.
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio557742.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio557742.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
