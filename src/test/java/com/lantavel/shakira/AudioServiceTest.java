/*
 * Checks AudioService's playback under Robolectric by calling onStartCommand with play, pause,
 * next, previous and stop actions on a two-track playlist, then running the main looper so the
 * shadow media player can prepare, play and finish. Each test checks the resulting playback state,
 * current item, state broadcasts and notification. setUp fixes every track at one second and
 * registers a local receiver before the service exists, so states records every state the service
 * broadcasts from its creation on, in order.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Extra keys are this prefix plus a name, e.g. EXTRA + "TRACK_INDEX" for the index to play.
     */
    private static final String EXTRA = "com.lantavel.shakira.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The first test expects exactly Preparing then Playing after its first play, so the service
     * must broadcast no state on creation.
     */
    private final List<String> states = new ArrayList<String>();
    private AudioService service;


    @Before
    public void setUp()
    {
        // Every track the tests play lasts a second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The default category is added because an intent's categories must all be in a filter for
        // it to match, so broadcasts carrying that category would otherwise be dropped.
        IntentFilter filter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            { states.add(intent.getStringExtra(EXTRA + "STATE")); }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }


    /**
     * Builds a playlist of two remote tracks titled "One" and "Two", with empty descriptions and
     * type "audio"; the id is also used as the name.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeatMode)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.repeatMode = repeatMode;
        String[] files = { "http://media.example.com/1.mp3", "http://media.example.com/2.mp3" };
        return expander.expand(files, new String[] { "One", "Two" }, new String[] { "", "" },
                new String[] { "audio", "audio" }).build();
    }


    /**
     * Wraps the extras in a new intent with the action and calls onStartCommand with flags 0 and
     * start id 1. It then idles the main looper so the work the service posts, such as preparing
     * and broadcasting, has run before the caller asserts.
     */
    private void start(String action, Intent extras)
    {
        service.onStartCommand(new Intent(extras).setAction(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * Advancing the looper clock 1100 ms takes it past the 1000 ms track length set in setUp, so
     * the track completes and the service picks what follows by the repeat mode.
     */
    private void playToTheEnd()
    { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); }


    /**
     * Trace: with OFF, track 0 ends and Two plays, then Two ends and playback stops. With
     * ALL_TRACKS from index 1, the end wraps to One. With ONE_TRACK, One ends and replays, but the
     * next action still moves on to Two.
     */
    @Test
    public void playsAnItemAndGoesToTheNextByTheRepeatMode()
    {
        service.setPlaylist(playlist("album", Playlist.RepeatMode.OFF));
        start(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(4, notification.actions.length);

        playToTheEnd();
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 1));
        playToTheEnd();
        assertEquals("One", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals("One", service.getCurrentItem().title);
        start(service.getNextAction(), new Intent());
        assertEquals("Two", service.getCurrentItem().title);
    }


    /**
     * Pausing track Two, seeking to 400 ms while paused, and then sending play with no track index
     * resumes Two rather than restarting the list.
     */
    @Test
    public void pausesResumesSeeksAndStops()
    {
        service.setPlaylist(playlist("album", Playlist.RepeatMode.OFF));
        start(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 1));
        start(service.getPauseAction(), new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // seekTo is called directly rather than through start, so the looper is idled here by hand
        // before the position is read.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        start(service.getPlayAction(), new Intent());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Two", service.getCurrentItem().title);
        start(service.getPrevAction(), new Intent());
        assertEquals("One", service.getCurrentItem().title);
        start(service.getStopAction(), new Intent());
        assertEquals("Stopped", states.get(states.size() - 1));
    }


    /**
     * After pausing in playlist "other", a play intent naming playlist "album" must leave the
     * player paused rather than resume a track from a different list.
     */
    @Test
    public void aPausedTrackIsNotResumedForAnotherPlaylist()
    {
        service.setPlaylist(playlist("other", Playlist.RepeatMode.OFF));
        start(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));
        start(service.getPauseAction(), new Intent());
        start(service.getPlayAction(), new Intent().putExtra(EXTRA + "PLAYLIST_ID", "album"));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }


    /**
     * A play request for a playlist the service does not hold starts the given pending load intent
     * and leaves the player stopped. The later static onPlaylistLoaded call, once the looper runs,
     * switches the service to "album" and plays the requested index 1, "Two".
     */
    @Test
    public void aTrackOfAnotherPlaylistWaitsForItsManagerToLoadIt()
    {
        service.setPlaylist(playlist("other", Playlist.RepeatMode.OFF));
        Intent load = Audio557541_PlaylistManager.createLoadIntent(context, "Audio557541_playlist.json");
        start(service.getPlayAction(), new Intent().putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "album")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // Sending the pending intent shows up as a started service, which Robolectric records on
        // the application.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        AudioService.onPlaylistLoaded(playlist("album", Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("album", service.getPlaylist().id);
        assertNotNull(service.getCurrentItem());
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}
