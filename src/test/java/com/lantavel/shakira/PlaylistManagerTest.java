/*
 * Checks Audio557541_PlaylistManager by calling onHandleIntent directly with save, load and expand
 * intents, then reading the local broadcasts it sends, its static current playlist and loadStatus.
 * manager() registers a receiver for the five broadcast actions before creating the service, and
 * lastBroadcast idles the main looper first so queued broadcasts are delivered. The expand tests
 * create a Host so that the remote playlist address is fetched from a local server, or stop that
 * server to make the address unreachable.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name; extras use
     * the separate EXTRA prefix, which lacks "Audio557541".
     */
    private static final String PREFIX = "com.lantavel.shakira.Audio557541.PlaylistManager.";
    private static final String EXTRA = "com.lantavel.shakira.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; it is never cleared during a test, so index 0 is the
     * first one sent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Host host;


    @After
    public void tearDown()
    {
        // host stays null in the tests that need no network.
        if (host != null) { host.destroy(); }
        // The current playlist is static, so it is reset here to keep one test's playlist from
        // reaching the next.
        Audio557541_PlaylistManager.setCurrentPlaylist(null);
    }


    private Audio557541_PlaylistManager manager()
    {
        final BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            { broadcasts.add(intent); }
        };
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR" })
        { filter.addAction(PREFIX + "broadcast." + name); }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return Robolectric.buildService(Audio557541_PlaylistManager.class).create().get();
    }


    /**
     * Throws IndexOutOfBoundsException if nothing has been broadcast, since get(-1) on an empty
     * list fails.
     */
    private Intent lastBroadcast()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }


    /**
     * Builds the album from the four Audio557541 resource arrays with a fixed id and name and
     * ALL_TRACKS repeat.
     */
    private static Playlist albumPlaylist(Context context)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "com.lantavel.shakira.Audio557541";
        expander.name = "Audio557541/playlist_0";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.addTracks(context, R.array.Audio557541_track_files, R.array.Audio557541_track_titles,
                R.array.Audio557541_track_descriptions, R.array.Audio557541_track_types).build();
    }


    @Test
    public void loadsWhatItSavedAndBroadcastsLoaded()
    {
        Audio557541_PlaylistManager manager = manager();
        Audio557541_PlaylistManager.setCurrentPlaylist(albumPlaylist(context));
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the current playlist makes sure what the load yields comes from the file and
        // not from memory.
        Audio557541_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio557541_PlaylistManager.createLoadIntent(context, "saved.json"));
        Intent loaded = lastBroadcast();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.lantavel.shakira.Audio557541", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio557541_PlaylistManager.getCurrentPlaylist();
        // The saved album's 4 items come back with their URLs, the live-stream type of item 2, the
        // repeat mode and a FRESH status.
        assertEquals(4, playlist.size());
        assertEquals("http://media.example.com/shakira/track2.mp3", playlist.getItem(1).url);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(PlaylistStatus.FRESH, Audio557541_PlaylistManager.loadStatus(manager));
    }


    @Test
    public void loadRefusesAMissingBrokenOrTooOldFile() throws Exception
    {
        Audio557541_PlaylistManager manager = manager();
        // A missing file yields PLAYLIST_NOT_LOADED and NOT_FOUND; a file that does not parse
        // reports ERROR_LOADING in its status extra.
        manager.onHandleIntent(Audio557541_PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio557541_PlaylistManager.loadStatus(manager));

        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE))
        { out.write("not a playlist".getBytes()); }
        manager.onHandleIntent(Audio557541_PlaylistManager.createLoadIntent(context, "broken.json"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        Audio557541_PlaylistManager.setCurrentPlaylist(albumPlaylist(context));
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // Sleeping 20 ms makes the saved file older than the 5 ms MAX_AGE_MILLISECS below, so the
        // load is refused as STALE.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.STALE, Audio557541_PlaylistManager.loadStatus(manager));
    }


    /**
     * Expands the playlist from the four Audio557541 resource arrays and asks for the result to be
     * saved to expanded.json.
     */
    private Intent expandIntent()
    {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557541_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557541_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557541_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557541_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }


    @Test
    public void expandReplacesTheRemotePlaylistByItsTracksAndSaves() throws Exception
    {
        // Host must exist before expanding, so the remote playlist's address is fetched through
        // its local server.
        host = new Host(RuntimeEnvironment.getApplication());
        Audio557541_PlaylistManager manager = manager();
        Audio557541_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("album", "Album").build());
        manager.onHandleIntent(expandIntent());
        // The looper is idled by hand because this test reads broadcasts.get(0), the first
        // broadcast, instead of calling lastBroadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("album", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio557541_PlaylistManager.getCurrentPlaylist();
        // The same arrays gave 4 items when loaded above; here the remote playlist entry is
        // replaced by its two songs, 4 - 1 + 2 = 5, which sit at indices 3 and 4. The playlist id
        // "album" is kept in the broadcast.
        assertEquals(5, expanded.size());
        assertEquals("Track 1", expanded.getItem(0).title);
        assertEquals("Remote song A", expanded.getItem(3).title);
        assertEquals("http://media.example.com/shakira/songB.mp3", expanded.getItem(4).url);
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio557541_PlaylistManager.loadStatus(manager));
    }


    @Test
    public void expandOfAnUnreachablePlaylistEndsInError() throws Exception
    {
        host = new Host(RuntimeEnvironment.getApplication());
        // With the server stopped, the remote playlist cannot be fetched. Expand must then
        // broadcast ERROR with ERROR_EXPANDING, leave the current playlist present but empty, and
        // write no file despite SAVE_AFTER_EXPANDING.
        host.stopServing();
        Audio557541_PlaylistManager manager = manager();
        Audio557541_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("album", "Album").build());
        manager.onHandleIntent(expandIntent());

        Intent error = lastBroadcast();
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertNotNull(Audio557541_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, Audio557541_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(context.getFileStreamPath("expanded.json").exists());
    }
}
