/*
 * Opens dialog 2 for a clicked item using only what the item carries. It first closes dialog 3 and
 * calls the owner's clearPendingTrackItem and clearTrackInfoTask, then sets the title and
 * description from the item and blanks artist, album, year and shoutcast.
 */
package com.lantavel.shakira;

final class Audio557742ShowTrackInfoRunnable
        implements Runnable
{
    final Audio557742 owner;
    final AudioItem item;

    Audio557742ShowTrackInfoRunnable(Audio557742 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio557742.clearPendingTrackItem(owner);
        Audio557742.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio557742.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
