/*
 * Checks Playlist's navigation: what the repeat modes pick at the ends of the list, and that
 * shuffle visits each track once. It also checks that a remote playlist served through Host keeps
 * a stream URL's query, that PlaylistLoader saves and reloads accented text intact, and that
 * isExpandable tells resource arrays with a remote playlist apart.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Uses the same array for files, titles and descriptions, and passes an empty track types
     * array.
     */
    private static Playlist playlist(int size)
    {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) { files[i] = "audio/" + i + ".mp3"; }
        return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, new String[0]).build();
    }


    @Test
    public void repeatModesDecideWhatComesAfterTheEnds()
    {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // With OFF, advancing past the last index 2 gives -1, and going back from index 0 stays at
        // 0.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, going back from 0 wraps to 2, and the next advance wraps to 0, so
        // previous moves the current index.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a track that ends repeats index 0, while a MANUAL advance still moves on
        // to 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }


    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne()
    {
        Playlist playlist = playlist(20);
        Playlist sequential = playlist(20);
        // Shuffling from index 7 must change the order but keep 7 current; each advance until -1
        // must give a new index, which adds up to all 20.
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        assertEquals(7, playlist.getCurrentIndex());

        Set<Integer> played = new HashSet<Integer>();
        played.add(7);
        for (int index = playlist.advance(Playlist.AdvanceReason.TRACK_ENDED); index != -1;
                index = playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
        { assertTrue(played.add(index)); }
        assertEquals(20, played.size());
    }


    @Test
    public void aRemotePlaylistKeepsAStreamAddressWithAQuery() throws Exception
    {
        // Host serves the .m3u address locally; destroying it in finally clears the JVM proxy
        // settings it set.
        Host host = new Host(RuntimeEnvironment.getApplication());
        try
        {
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[] { "http://media.example.com/shakira/radio.m3u" }, new String[] { "" },
                    new String[] { "" }, new String[] { "playlist" }).build();
            assertEquals(1, playlist.size());
            assertEquals("http://radio.example.com/live?sid=1&type=.mp3", playlist.getItem(0).url);
        }
        finally { host.destroy(); }
    }


    @Test
    public void aSavedPlaylistLoadsItsAccentedTextBackWhole() throws Exception
    {
        String[] titles = new String[30];
        // Each of the 30 strings is 13 characters repeated 20 times, 260 in all, and is used as
        // the title, description and URL, so all three fields must survive the save and load
        // unchanged.
        Arrays.fill(titles, "D\u00f3nde est\u00e1n \u266a".repeat(20));
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(titles, titles, titles,
                new String[0]).build();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "accents.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "accents.json");
        Playlist loaded = loader.createPlaylist(RuntimeEnvironment.getApplication());
        for (int i = 0; i < titles.length; i++)
        {
            AudioItem item = loaded.getItem(i);
            assertEquals(Arrays.asList(titles[0], titles[0], titles[0]), Arrays.asList(item.title, item.description, item.url));
        }
    }


    @Test
    public void anAlbumWithARemotePlaylistIsExpandable()
    {
        // The arguments are the types array first, then the files array; the home arrays serve as
        // a pair with no remote playlist.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio557541_track_types,
                R.array.Audio557541_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.home_titles,
                R.array.home_classes));
    }
}
