/*
 * Drives each album screen through Robolectric as a user would: open builds the home screen,
 * clicks the album's cell, then builds the activity named by the intent that click started and
 * waits for its five rows. Each test then taps rows, options items or context-menu items and
 * either lets host settle or polls host.runUntil, before checking views, toasts, dialogs, started
 * intents and the AudioService that host.service returns. setUp makes a new host and opens the
 * screen; tearDown closes the screen's lifecycle and then destroys host. The parameter list runs
 * every test once per album class name.
 */
package com.lantavel.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The jobs of an album screen, run from the home screen as a user does, over every album screen. Each album's data
 * has the same shape: an asset track, a remote track, a live stream, and a remote playlist of two more tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlbumScreenTest
{
    /**
     * The name pattern labels each run with its album string, which must appear in
     * R.array.home_classes after the package prefix, or open's indexOf gives -1 and there is no
     * cell to click.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> albums()
    {
        // Each row holds the one constructor argument for a run.
        return Arrays.asList(new Object[][] {
        { "Audio557541" },
        { "Audio557543" },
        { "Audio557544" },
        { "Audio557691" },
        { "Audio557696" },
        { "Audio557713" },
        { "Audio557732" },
        { "Audio557742" },
        { "Audio557755" },
        { "Audio557761" },
        { "Audio557765" },
        { "Audio557775" },
        { "Audio557780" } });
    }

    /**
     * Row positions of the album's own asset track, remote track and live stream; the remote
     * playlist's two tracks follow at positions 3 and 4.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 1;
    private static final int STREAM = 2;
    /**
     * Key under which the remote track's tags are registered, its cache state is kept and its
     * address is expected in shared text.
     */
    private static final String REMOTE_URL = "http://media.example.com/shakira/track2.mp3";
    /**
     * contextItem matches titles by exact equality, so this must equal the menu item's title
     * character for character.
     */
    private static final String CONTEXT_RINGTONE = "Set as ringtone";

    private final String album;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp, so each run works against its own host.
     */
    private Host host;
    /**
     * Replaced by each open; a test that reopens the screen must close the old controller first,
     * since tearDown only closes the current one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private RecyclerView list;


    /**
     * The runner passes the single string from each parameter row.
     */
    public AlbumScreenTest(String album)
    { this.album = album; }


    @Before
    public void setUp() throws Exception
    {
        host = new Host(app);
        // Marks storage as mounted before the screen opens; one test unmounts it for a single
        // check and then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }


    @After
    public void tearDown()
    {
        // The screen is taken through pause, stop and destroy before host goes, in the order
        // Android closes an activity.
        controller.pause().stop().destroy();
        host.destroy();
    }


    /** Opens the album from the home screen, as a user does, and waits for its tracks. */
    private void open() throws Exception
    {
        // setup runs the home screen's create, start and resume; the settle after it lets its list
        // lay out its cells before one is clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.settle();
        int cell = Arrays.asList(app.getResources().getStringArray(R.array.home_classes))
                .indexOf("com.lantavel.shakira." + album);
        ((RecyclerView) home.findViewById(R.id.home_list)).getChildAt(cell).performClick();
        // Robolectric records the intent the click started rather than showing a new screen, so
        // the test builds the activity class that intent names, passing the same intent so its
        // extras reach the screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Five rows are the three own tracks plus the two from the remote playlist; the adapter is
        // checked first because the list has no children before one is set.
        await(() -> list.getAdapter() != null && list.getChildCount() == 5);
    }


    /**
     * Asserts the result of runUntil, so a condition that never holds fails the test instead of
     * letting it go on.
     */
    private void await(BooleanSupplier condition)
    { assertTrue(host.runUntil(condition)); }


    private String text(View parent, int id)
    { return ((TextView) parent.findViewById(id)).getText().toString(); }


    /**
     * Looked up through host on each call rather than kept in a field.
     */
    private AudioService player()
    { return host.service(AudioService.class); }


    private void click(int id)
    {
        // Settling after the click lets the work the click posted run before the test reads any
        // state.
        screen.findViewById(id).performClick();
        host.settle();
    }


    private void menu(int id)
    {
        // Same settling as click, for options-menu items.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }


    /** The items of a track's context menu, as a long press opens it. */
    private ContextMenuBuilder contextMenu(int position)
    {
        // Filled by the row's own createContextMenu, which gives the same items a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(position).createContextMenu(menu);
        return menu;
    }


    /** Chooses the item with the title in the track's context menu. */
    private void contextItem(int position, String title)
    {
        ContextMenuBuilder menu = contextMenu(position);
        // The first item whose title matches is chosen; its selection is handed to the screen as
        // if the user tapped it.
        for (int i = 0; i < menu.size(); i++)
        {
            if (title.equals(menu.getItem(i).getTitle().toString()))
            {
                screen.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        // A title missing from the menu fails the test, naming the title and the row.
        throw new AssertionError("no " + title + " in the menu of track " + position);
    }


    private void play(int position)
    {
        // Waits only until the service reports playing, not until the controls show the track.
        list.getChildAt(position).performClick();
        await(() -> player().isPlaying());
    }


    /** Lets the app modify system settings, or not, as the user chooses in the settings screen. */
    private void writeSettings(int mode)
    {
        // MODE_ALLOWED lets this app's uid and package write system settings; MODE_ERRORED refuses
        // it, as when the user turns the switch off.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }


    private Intent lastSentText()
    {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
        // the next started screen; this one must be a send intent.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }


    @Test
    public void openingShowsTheAlbumTracks()
    {
        String[] titles = { "Track 1", "Track 2", "Live", "Remote song A", "Remote song B" };
        for (int i = 0; i < titles.length; i++) { assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title)); }
        // Before anything plays, the controls' title shows the no_track text.
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }


    @Test
    public void aTappedTrackPlaysAndTheControlsFollow()
    {
        play(REMOTE);
        View controls = screen.findViewById(R.id.music_controls);
        await(() -> "Track 2".equals(text(controls, R.id.track_title)));
        assertEquals("3:00", text(controls, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(REMOTE).findViewById(R.id.row_now_playing).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag does: 61000 ms is 61 seconds,
        // so TimeFormatter shows 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        assertEquals("1:01", text(controls, R.id.time_current));
        // The seek reaches the player only after the posted work runs, hence the settle before
        // reading the position.
        host.settle();
        assertEquals(61000, player().getCurrentPosition());

        click(R.id.pause);
        await(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        await(() -> player().isPlaying());
        // At least 61000 because playback may have moved on since it resumed.
        assertTrue(player().getCurrentPosition() >= 61000);

        // Next from the remote track at row 1 goes to the live stream at row 2, and prev returns
        // to Track 2.
        click(R.id.next);
        await(() -> "Live".equals(text(controls, R.id.track_title)) && player().isPlaying());
        click(R.id.prev);
        await(() -> "Track 2".equals(text(controls, R.id.track_title)) && player().isPlaying());
        menu(R.id.stop);
        await(() -> player().isStopped());
        // After stop the current-time label goes back to 0:00.
        assertEquals("0:00", text(controls, R.id.time_current));
    }


    @Test
    public void anAssetTrackPlaysFromTheApp()
    {
        play(ASSET);
        // The asset track plays from the relative path inside the app's assets and is not treated
        // as a stream.
        assertEquals("audio/silence.wav", player().getCurrentItem().url);
        assertFalse(player().isStreaming());
    }


    @Test
    public void shuffleAndRepeatAreShownAndKeptWhenTheScreenOpensAgain() throws Exception
    {
        menu(R.id.shuffle_mode_on);
        // Tapping the repeat indicator moves to repeating the current song and says so in a toast;
        // the menu then sets repeat over all tracks.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        // The first screen is closed here because open replaces controller and tearDown would only
        // close the second screen.
        controller.pause().stop().destroy();
        open();
        // The options menu is read after this click, so the checked states come from the reopened
        // screen's menu.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode);
        android.view.Menu options = shadowOf(screen).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        // The modes are read from the service once a track plays from the reopened screen.
        play(ASSET);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }


    @Test
    public void goToTheCurrentTrackSaysWhenNoneIsPlaying()
    {
        // With nothing playing, going to the current track only shows the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }


    private View trackInfo(int position)
    {
        contextItem(position, "Track info");
        // The info is gathered in the background, so the test waits for a showing AlertDialog
        // before reading its fields.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }


    @Test
    public void trackInfoShowsWhatIsKnownOfEachKindOfTrack()
    {
        View info = trackInfo(ASSET);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("An asset track", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Tags are registered on the retriever shadow for the remote address before the dialog
        // opens; with no album tag, the album line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Shakira");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        info = trackInfo(REMOTE);
        assertEquals("Shakira", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The title ending and the listener figures 12 and 9 must match the stream status the test
        // serves.
        info = trackInfo(STREAM);
        assertTrue(text(info, R.id.title_text).endsWith("Shakira - Live song"));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
    }


    @Test
    public void aStreamWhoseStatusCantBeHadShowsItsTitleAlone()
    {
        // After stopServing the stream's status cannot be fetched, so the dialog falls back to the
        // row title and hides the status line.
        host.stopServing();
        View info = trackInfo(STREAM);
        assertEquals("Live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }


    @Test
    public void aTrackIsSetAsRingtoneOnceTheAppMayWriteSettingsAndFiles() throws Exception
    {
        // With writing to settings refused, confirming the ringtone dialog sends the user to the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(ASSET, CONTEXT_RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Other screens may have been started for a result first; they are skipped until the
        // manage-write-settings one.
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()))
        { settings = shadowOf(screen).getNextStartedActivityForResult().intent; }

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once settings may be written and the result arrives, the screen asks for storage
        // permission next.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand with request code 1, as the system dialog
        // would deliver it.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // The default ringtone must point at a copy that can be read, with at least one byte in
        // it.
        try (java.io.InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)))
        { assertTrue(copy.read(new byte[16]) > 0); }

        // Both permissions are granted now, so the alarm sound is set with no further prompt.
        contextItem(ASSET, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }


    private void refusesToSet(int position, String item, String toast)
    {
        // Granting storage and settings first means any refusal comes from the kind of track or
        // the storage state.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        contextItem(position, item);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }


    @Test
    public void soundsAreRefusedForAStreamWithoutStorageOrWithoutAPhone()
    {
        // A live stream is refused as a notification sound, with a toast that names the sound
        // kind.
        refusesToSet(STREAM, "Set as notification sound", app.getString(R.string.unable_to_set_live_stream,
                app.getString(R.string.notification_sound)));
        // With storage unmounted even the asset track is refused as an alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        refusesToSet(ASSET, "Set as alarm sound", app.getString(R.string.unable_to_set_no_external_storage,
                app.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A ringtone asked for before the phone went away
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is denied so the ringtone request waits on the permission result; the phone type
        // is set to none before that result comes.
        contextItem(ASSET, CONTEXT_RINGTONE);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Once there is no phone, the ringtone request ends in the wifi toast and the menu no
        // longer offers a ringtone item.
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ContextMenuBuilder menu = contextMenu(ASSET);
        for (int i = 0; i < menu.size(); i++) { assertFalse(CONTEXT_RINGTONE.equals(menu.getItem(i).getTitle().toString())); }
    }


    @Test
    public void sharesWhatIsPlayingAndAChosenTrack()
    {
        // With nothing playing, the shared text names the app.
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                lastSentText().getStringExtra(Intent.EXTRA_TEXT));

        play(REMOTE);
        menu(R.id.share);
        // A playing remote track is shared by title, a space, then its address.
        assertEquals(app.getString(R.string.listening_to, "Track 2") + " " + REMOTE_URL,
                lastSentText().getStringExtra(Intent.EXTRA_TEXT));

        contextItem(ASSET, "Share");
        // A track chosen from its context menu is shared by title alone; the asset track adds no
        // address.
        assertEquals(app.getString(R.string.listening_to, "Track 1"), lastSentText().getStringExtra(Intent.EXTRA_TEXT));
    }


    @Test
    public void refreshExpandsThePlaylistAgainWithProgressOnTheAction()
    {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the playlist loads, and collapses
        // when the load ends.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(5, list.getAdapter().getItemCount());

        // With the server gone the refresh still ends, and the five rows already shown stay.
        host.stopServing();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> !refresh.isActionViewExpanded());
        assertEquals(5, list.getAdapter().getItemCount());
    }


    @Test
    public void cacheActionsOfARemoteTrack()
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The cache state is set to QUEUED directly so the menu offers to cancel the download.
        cache.setItemStatus(REMOTE_URL, CacheItem.CacheState.QUEUED);
        contextItem(REMOTE, "Cancel the download");
        // The cancel must reach host as a downloader cancel intent carrying the remote address as
        // its source.
        assertTrue(host.delivered.stream().anyMatch(intent -> "com.lantavel.shakira.FileDownloader.action.CANCEL"
                .equals(intent.getAction()) && REMOTE_URL.equals(intent.getStringExtra("com.lantavel.shakira.extra.FROM_URI"))));

        contextItem(REMOTE, "Download");
        await(() -> cache.isCached(REMOTE_URL));
        assertTrue(new File(cache.getFilePath(REMOTE_URL)).exists());

        contextItem(REMOTE, "Delete the downloaded copy");
        await(() -> !cache.isCached(REMOTE_URL) && !new File(cache.getFilePath(REMOTE_URL)).exists());

        contextItem(REMOTE, "Download and play");
        await(() -> player().isPlaying() && "Track 2".equals(player().getCurrentItem().title));
        assertTrue(cache.isCached(REMOTE_URL));

        // Seeking to 30 s first shows that Rewind goes back to 0 rather than leaving the position
        // as it was.
        player().seekTo(30000);
        contextItem(REMOTE, "Rewind");
        assertEquals(0, player().getCurrentPosition());
        contextItem(REMOTE, "Pause");
        await(() -> player().isPaused());
        contextItem(REMOTE, "Stop");
        await(() -> player().isStopped());
    }


    @Test
    public void upReturnsHomeAndTheNotificationControlsThePlayer() throws Exception
    {
        play(REMOTE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification; action 1 toggles pause and play, action 3 moves to the next
        // track.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        notification.actions[1].actionIntent.send();
        await(() -> player().isPaused());
        // Read again after the pause, so the action sent is the one on the notification now shown.
        notification = shadowOf(notifications).getAllNotifications().get(0);
        notification.actions[1].actionIntent.send();
        await(() -> player().isPlaying());
        // Next from Track 2 goes to the live stream.
        notification.actions[3].actionIntent.send();
        await(() -> "Live".equals(player().getCurrentItem().title));

        // Up starts the home screen and finishes this one.
        menu(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
