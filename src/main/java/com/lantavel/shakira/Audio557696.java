package com.lantavel.shakira;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on its own control buttons and takes the row-tap and long-press-menu
 * callbacks from PlaylistAdapter, so every user action on the list ends up in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected here.
 */
public class Audio557696 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One helper is shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * -1 means no station has been chosen yet; onCreate replaces it with the default station id,
     * and the share paths use it to name the station when no track text is available.
     */
    int themeId = -1;

    /**
     * Holds the sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups. The value is also the request code given to
     * requestPermissions, so onRequestPermissionsResult can tell the types apart. -1 means nothing
     * is pending, and every outcome (grant, denial, cancel) resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting on that permission; it is set together with
     * permissionRequestCode and reset with it.
     */
    private int permissionRequestTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    /**
     * Semi-opaque white until applyThemeColors derives a colour from the toolbar theme or the
     * toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Becomes true only in onServiceConnected and false again in onStop or on disconnect.
     * bindRequested covers the gap between calling bindService and the connection arriving, so
     * onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private Playlist playlist;
    private Toast toast = null;
    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private boolean titleBlinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * (track-info display and errors) run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Mirrors the text last given to setTitleText, even when the title view is missing. It is
     * saved as "StatusText" so the title survives recreation, and it is compared with
     * R.string.no_track to decide whether a real title is showing.
     */
    private String trackTitle;
    private AudioCacheApi serviceHolder;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask syncTask;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever runs first
     * with both a playlist and a service, onServiceConnected or refreshList, uses it once and sets
     * it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The inflated body of dialog 2. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState read views out of it.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while progress dialog 3 is up. A non-null value in
     * the saved state tells onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Compared with a stream URL by hasNewHtml to decide whether a live stream's metadata is
     * fetched again; declared volatile so writes from any thread are seen here.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled; it gates
     * filling the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resource arrays need expansion by the playlist manager instead of being
     * built directly. It decides whether onStop saves the playlist and whether onRestart checks
     * the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once a playlist and a service are both available. This class only
     * ever sets it false, so autoplay in practice comes from autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Exists only while the options menu shows the refresh action. progressRunning records a
     * spinner request made before the menu existed, so onCreateOptionsMenu can start the spinner
     * late.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;

    /**
     * Evaluates to "audio_event": "Audio" lowercased gives "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "" + "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their user-facing names. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String soundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before Android M there is no runtime check, so writing is assumed allowed; from M on,
     * Settings.System.canWrite decides, and the answer can change after a visit to the system
     * settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives SetRingtoneService's two result actions; onStart registers it and onStop
     * unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs its checks in order: storage mounted, playlist present, valid position, not a live
     * stream, and, for ringtones only, a telephony-capable device. The first check that fails
     * shows a long toast and stops. If every check passes, SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type. The permission steps must already be done;
     * this method does not check them.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // A live stream has no single track that could become a sound, so it is refused
                // before anything is sent to the service.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService()
                           && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only ringtones are refused on devices without phone service; notification
                    // and alarm sounds still go through.
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The item goes in as an extra together with playlist.folder, the same base
                    // folder onPrepareDialog puts in front of asset file names.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
            || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state string with MEDIA_MOUNTED, so read-only or removed storage both
     * count as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out empty parts, and appends the URL for
     * remote items; the result is wrapped in R.string.listening_to. Example: title "Song", no
     * artist, album "LP", year "1999" gives "Song (LP, 1999)". Without a title only the URL is
     * used, and for a null item the format gets an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                trackInfo = item.title;

                // The brackets appear only when at least one of artist, album or year is present,
                // and the commas go only between parts that exist, so no stray ", " or "()" can
                // appear.
                if (haveArtist || haveAlbum || haveYear) {
                    trackInfo += " (";
                    if (haveArtist) {
                        trackInfo += artist;
                        if (haveAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                trackInfo = item.url;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Stores the type and position first, because the permission callback and the rationale dialog
     * finish the job later and have no other way to know which track and sound were chosen. If the
     * permission is already granted, it maps type 1, 2 or 3 to a RingtoneManager type, calls
     * setAsSound at once and clears the pending state. Otherwise it requests the permission,
     * showing a rationale dialog first when the platform asks for one.
     */
    private void ensureStoragePermissionThenSet(int type, final int position) {
        permissionRequestCode = type;
        permissionRequestTrack = position;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int buttonId) {
                            switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, so
                                // onRequestPermissionsResult's cases 1 to 3 pick the matching
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio557696.this,
                                    new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale clears the pending request, so a later
                                // permission or settings result cannot act on a choice the user
                                // abandoned.
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
            }
        } else {
            // 1, 2 and 3 are the context-menu group ids for ringtone, notification and alarm; any
            // other value does nothing but clear the pending state.
            switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the playlist manager's broadcasts. LOADED adopts the loaded playlist, applies the
     * current modes, syncs the service, rebinds the list and saves. NOT_LOADED starts an
     * expansion. EXPANDED adopts like LOADED but does not save, since expandPlaylist asks the
     * manager to save after expanding, and it stops the refresh spinner. ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old one. A service that holds no playlist also counts as the
                // same.
                boolean isSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the playlist is replaced, so the loaded copy gets the
                // modes in effect now instead of the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio557696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    // When the service was playing the old copy, it is pointed at the new object
                    // so later shuffle or index changes here reach the playlist it plays.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused track of this playlist gets its blinking time display back, since
                    // the full UI refresh just above stops nothing but does not start the blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the playlist is built fresh from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio557696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist, so the spinner never stays
                // on after an expansion finishes.
                stopRefreshSpinner();
            } else if ("com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives the service newPlaylist while keeping its current track selected. If the service holds
     * an object other than this.playlist that is not the same logical playlist as newPlaylist, it
     * returns and leaves the service alone. Otherwise it finds the service's current item in
     * newPlaylist, first by indexOf and then by URL. Example: the service plays index 4 of an
     * older copy, and in the new copy that URL sits at 7, so newPlaylist's current index becomes
     * 7. The playback state is copied across as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index really is
                    // the service's current item; otherwise the index is searched again.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range in the new list, leaves newPlaylist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the list rows of the new copy show the state of
                // the track that is playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through
     * setCurrentPlaylist, so that call has to come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.lantavel.shakira.Audio557696.PlaylistManager.action.SAVE",
            null, this, Audio557696_PlaylistManager.class);
        intent.putExtra(
            "com.lantavel.shakira.PlaylistManager.extra.FILENAME",
            "Audio557696_playlist.json");
        Audio557696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing unless the service holds this screen's playlist, so playback started from
     * another playlist does not drive these controls. After a STATE_CHANGED broadcast, the list
     * adapter is refreshed so the row indicators follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                    "com.lantavel.shakira.extra.STATE");
                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                    stateName);

                switch (state) {
                // While a track prepares, the pause button already shows and the position resets
                // to 0:00, so the controls react before audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // onStop drops the cached seek bar, so it is looked up again here before it is
                    // reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(
                            R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // After a stop, a real track title is cleared to blank; the no_track
                    // placeholder is left in place.
                    if (trackTitle != null
                            && !trackTitle.equals(
                                getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                case Playing:
                    // The full refresh also restarts the once-a-second position polling, which
                    // stops while playback is not running.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                // Progress and time label move together; the label uses the same TimeFormatter
                // format as the rest of the screen.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.lantavel.shakira.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action)) {
                String text = intent.getStringExtra(
                    "com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. If the service has stopped while a
                // real title is shown, the text is blanked instead, the same rule the Stopped case
                // applies.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped
                        && trackTitle != null
                        && !trackTitle.equals(
                                getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED"
                            .equals(action)) {
            } else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it is.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The flag is forced false unless the service holds this
     * playlist, so another playlist's playback shows the play button here. Both buttons are looked
     * up lazily because they live in the controls inflated from the ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service is bound and holds the same logical playlist (isSameAs) as this
     * screen, whatever its playback state; paused and stopped count too.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the cache records of every playlist item in line with reality in the background, and
     * returns whether anything changed; onPostExecute then refreshes the list. It reads the
     * activity's fields through the activity reference, so cacheConnection sets that reference
     * before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio557696 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Both the playlist and the cache service are needed; without either, the task reports
            // no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoDownload =
                    CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsPlaying = activity.playlist.isSameAs(activity
                        .audioService.getPlaylist());

                    // When this playlist is not the one playing, an empty item is compared instead
                    // of the service's current item.
                    AudioItem current = sameAsPlaying ? activity.audioService
                        .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = AudioItem.areSame(item, current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);

                                // A record marked saved loses that mark when caching is off or its
                                // file name is empty or missing on disk, so the list never claims
                                // a file that is gone.
                                if (cacheItem.saved) {
                                    if (!keepCache
                                            || activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || !(cacheItem.fileName.length()
                                                    > 0)
                                            || !new File(
                                                activity.audioCacheService
                                                    .getFilePath(
                                                        cacheItem.fileName))
                                                    .exists()) {
                                        activity.audioCacheService
                                            .setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes saved only if caching is kept
                                    // and its file exists; otherwise it goes back to NONE. Either
                                    // way the row changes.
                                    if (keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                        .exists()) {
                                        activity.audioCacheService.setItemSaved(
                                            uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading here, but
                                // live streams and items that are not downloadable are skipped.
                                if (autoDownload
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                                || status == CacheItem.CacheState.STREAMING)
                                        && (!sameAsPlaying || !isCurrent)) {
                                    // A PLAYING or STREAMING status left on a track that is no
                                    // longer current is reset to STOPPED, so only one row shows as
                                    // active.
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves the status alone.
                            if (sameAsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded records are
                    // reconciled. The continue statements skip changed = true for items that need
                    // no update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                        .exists()) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                        .setItemSaved(uri, false);
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                        .exists()) {
                                        activity.audioCacheService.setItemSaved(
                                            uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the views, which may belong to a stopped activity.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, then decides whose
     * playlist wins. A service with no tracks gets this playlist. A service holding the same
     * logical playlist keeps its own object, and this screen and its adapter adopt it, so both
     * share one current index and order. Any autoplay request is carried out last; for example, a
     * launch with AutoPlayTrack=2 plays index 2 once and then sets autoPlayTrack back to -1.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null; the code below checks audioService before every use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object, instead of replacing it, keeps the track
                        // the service is playing selected here too.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at "audio_cache.dat", merges the per-screen "Audio557696_cache.dat"
     * into it and deletes that file, then starts a CacheSyncTask. Every connection, including the
     * one after each onStart, starts a new task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename(
                "audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio557696_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio557696.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Inflates the playback controls, wires every button to onClick and sets up the list. It then
     * restores the saved state and decides how to get the playlist: build it directly from
     * resources, ask the manager to load it, or wait for a load already running. Receivers and
     * services are not set up here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isShowingInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557696_activity_title);

        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID (-1) as the inflated id, the inflated view keeps the id from its own
            // layout instead of taking the stub's id.
            mediaControls.setInflatedId(-1);
            View inflatedView = mediaControls.inflate();
            if (inflatedView == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip remeasuring itself when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultStationId(this);
        }

        // Every key read here is written in onSaveInstanceState under the same name, including the
        // literal "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was running, which counts as showing
            // track info for the load age chosen below.
            if (pendingItem != null) {
                isShowingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTitleText(trackTitle);
            }

            progressRunning = savedInstanceState.getBoolean(
                 "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean(
                 "NeedRefreshAction");

            playlistExpandable =  savedInstanceState.getBoolean(
                 "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading, no second request is sent; the result comes later
        // through PlaylistManagerReceiver.
        if (!Audio557696_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio557696_track_types,
                R.array.Audio557696_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 86400000 ms (24 hours), or 0 when a track-info dialog was
                // open or being fetched.
                refreshPlaylist(showingTrackInfo || isShowingInfo
                    ? 0L : 86400000L);
            } else {
                // A playlist that needs no expansion is built right away from the four resource
                // arrays, with the saved modes and this class name as its id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio557696/playlist_4";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                    R.array.Audio557696_track_files,
                    R.array.Audio557696_track_titles,
                    R.array.Audio557696_track_descriptions,
                    R.array.Audio557696_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();

                refreshList();
            }
        } else {
            // Only a fresh start computes these flags again; after recreation the restored values
            // are kept, since the load that is still running decides them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio557696_track_types,
                        R.array.Audio557696_track_files);
            }

            // Restores the spinner for an expansion that outlived the old activity. With no menu
            // yet, this only sets progressRunning.
            if (Audio557696_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = 
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();

        // Cleared on every pause, so it stays true only between
        // onRetainCustomNonConfigurationInstance and the next pause.
        retainingConfig = false;
    }

    /**
     * For expandable playlists, comes back from the background by checking the manager's stored
     * status: EXPANDED starts a new expansion and skips the rest, and SAVED reloads with a 24-hour
     * max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio557696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change rather than
        // leaving for good.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service only once per start. The START intent with player type 0 makes
        // bindService create the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.lantavel.shakira.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard, matching the unconditional unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when the field is null; onStop unregisters
        // it and sets the field back to null, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.lantavel.shakira.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.lantavel.shakira.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.lantavel.shakira.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with whatever the service reports now, since broadcasts sent
        // while stopped were missed.
        updatePlaybackUi();
    }

    /**
     * Both buttons share one listener, which tells them apart by button id; a dismissal without a
     * button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving, so two saves do not
        // overlap.
        if (playlistExpandable
            && !Audio557696_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbound with no guard, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        // The audio service is unbound only if it actually connected. bindRequested is reset so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the lazy lookups find them again after a restart.
        titleView = null;
        seekBar = null;

        // Stopping the spinner also clears progressRunning, so a stopped screen does not bring
        // back a spinner from a request it made earlier.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch and clearing pendingItem keeps a late metadata result from opening
        // a dialog on a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,
            int accentColor) {
        // -1 means no primary colour in the swatch; the controls background is then left as it is,
        // and only the accent is applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * An accent of -1 is taken from the toolbar theme's primary colour; if the theme attribute is
     * missing, the previous accent stays. iconColor starts as the accent and is replaced by the
     * theme's secondary colour when the theme exists. Play, pause, prev, next, title and both
     * times get the accent; the shuffle and repeat indicators get iconColor.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, 
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.iconColor = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, 
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor,
                PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareInActionBar is set, the share action always shows in the action bar with its
        // own icon; otherwise the share entry is removed from the menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spinner request made before
        // the menu existed (progressRunning) is started now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater,
            menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                case OFF:
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventReported = false;

        switch (item.getItemId()) {
        // Share text is chosen in order: the service's now-playing text plus the URL for a remote
        // item; otherwise a description of the selected playlist item; otherwise the station name.
        // The no_track placeholder is never shared.
        case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(
                                getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,
                            trackName);
                    }

                    AudioItem currentItem = audioService
                        .getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        StationNames.getName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            eventReported = true;
            break;
        // The shuffle entries leave eventReported false, so the final return also gives the item
        // to the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                eventReported = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                eventReported = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                eventReported = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
            eventReported = true;
            break;
        case R.id.refresh: {
            saveScrollState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            eventReported = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            eventReported = true;
            break;
        default:
            // Ids not handled here go straight to the superclass.
            return super.onOptionsItemSelected(item);
        }

        return eventReported || super.onOptionsItemSelected(item);
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private getPreferences file, which holds scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.shakira.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since loadSavedShuffle falls back to SEQUENTIAL when the key is
     * missing, the playlist and service fallbacks are used only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffle();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. The service playlist is shuffled only when its order differs from the local one,
     * so a shared object, as after onServiceConnected adopts it, is not shuffled twice. The choice
     * is stored synchronously with commit. A toast appears only when text is given, so the menu
     * path, which passes null, shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
            // SEQUENTIAL resets the plain shuffle icon in the muted icon colour. SHUFFLE keeps the
            // current drawable and tints it with the accent, so shuffling shows as highlighted.
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = this.iconColor;
                break;
            case SHUFFLE:
                color = this.accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.iconColor,
                    PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeat();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service directly and to the local playlist, and
     * no reordering is needed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = iconColor;
            // OFF, and any unknown mode, shows the plain repeat icon in the muted colour.
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the
            // accent colour.
            switch (mode) {
            default:
            case OFF:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this,
                    R.attr.colorPrimary));
                color = accentColor;
                break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Calls both updaters through the getters, so the icons follow the stored preference rather
     * than any one playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A missing key gives OFF. A stored string that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeat() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffle() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    /**
     * One Toast is reused, so quick taps on the mode buttons replace its text instead of stacking
     * messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Selects the position in the local playlist, then takes the item from the adapter, which
     * holds that same playlist. Only when the service is bound does it give the service the
     * playlist and send a PLAY intent with TRACK_INDEX; before the service connects, only the
     * selection moves. If the connection has not yet reported in, the play intent is also used to
     * bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null
            ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), 
                    null, this, audioService.getClass());
                playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Dropping the cached title view makes the next setTitleText look it up again.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, 
                        serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. If writing is now allowed, the flow goes on to the storage-permission step with
        // the stored type and track; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    ensureStoragePermissionThenSet(permissionRequestCode,
                        permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and its selected index, or 0 when there is
                // no playlist, so play resumes from the row highlighted here.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev goes through it; otherwise only the
                // local selection moves back and the list redraws, with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
                // toast naming the new mode.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action code, which
     * onContextItemSelected reads back: 6 info, 1 to 3 sound types, 4 share, and 11 to 19 cache
     * and playback actions. The cache and playback entries appear only for downloadable items that
     * are not live streams.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is shown only when the device has phone service, matching the
            // check in setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, set by onCreateItemContextMenu; an id of -1 goes
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
            // Each sound type first needs WRITE_SETTINGS. With it granted, the flow goes on to the
            // storage-permission step; without it, the settings screen is offered first and
            // onActivityResult continues afterwards.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                Intent intent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null) {
                            String text = describeTrack(selection);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    StationNames.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the matching
                // metadata fetch when the dialog appears.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(position);
                    if (itemToPlay != null) {
                        if (itemToPlay.isDownloadable()
                                && !itemToPlay.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the play and load intents are not merged with earlier ones that have
                            // equal intents.
                            int requestCode = IdGenerator.nextId();
                            Intent autoplayIntent = new Intent(
                                "com.lantavel.shakira.audio.action.PLAY",
                                null, this, AudioService.class);
                            autoplayIntent.putExtra(
                                "com.lantavel.shakira.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE",
                                0);
                            if (playlist != null) {
                                autoplayIntent.putExtra(
                                    "com.lantavel.shakira.extra.PLAYLIST_ID",
                                    playlist.id);
                            }
                            // The playlist id, the manager prefix and a PendingIntent that loads
                            // the saved playlist file go with the play request, so the service can
                            // get the playlist back when the download finishes later.
                            autoplayIntent.putExtra(
                                "com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557696_PlaylistManager.getPrefix());
                            String title = itemToPlay.title;
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra(
                                    "com.lantavel.shakira.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                Audio557696_PlaylistManager.createLoadIntent(this,
                                    "Audio557696_playlist.json");
                            autoplayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                    requestCode,
                                    autoplayIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly with the play
                                // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                // starts the cache service and carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(itemToPlay.url,
                                        false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent =
                                        new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI",
                                        itemToPlay.url);
                                    downloadIntent.putExtra(
                                        "com.lantavel.shakira.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "com.lantavel.shakira.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(position);
                    if (itemToDownload != null) {
                        if (itemToDownload.isDownloadable()
                            && !itemToDownload.type.isLiveStream()) {
                            // With no bound cache service, a DOWNLOAD intent with AUTOPLAY false
                            // starts it; otherwise the bound service is asked directly.
                            if (audioCacheService == null) {
                                Intent downloadIntent =
                                    new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI",
                                    itemToDownload.url);
                                downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY",
                                    false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(itemToDownload.url);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one, the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(position);
                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(itemToCancel.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track in this same
                // playlist, so they cannot interrupt another playlist's playback.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Rewind seeks to 0 when the row is the track now playing. In both cases the
                // cached item size for that URL is set to 0 when the cache service is bound, and
                // the list redraws only if something was done.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(position),
                                0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(position),
                            0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        // With no bound cache service, a DELETE intent with the item's URL starts
                        // it; otherwise the bound service deletes directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                new Intent(
                                    "com.lantavel.shakira.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                            deleteIntent.putExtra("com.lantavel.shakira.extra.FROM_URI",
                                itemToDelete.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(itemToDelete.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // A handled group returns true, so the superclass never sees it.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void setTitleText(String text) {
        // The text is stored before the view lookup, so it is kept and saved even when the
        // controls have not been inflated.
        trackTitle = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service holds this playlist, it enables
     * seeking and sets the bar's maximum to the track's duration, fills in position, times and
     * title, starts polling while playing and installs the seek listener. Otherwise it resets
     * every control to the no_track state and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = audioService != null && isPlayingCurrentPlaylist();
            if (enable) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet, so an error message or a blank title after a stop is not overwritten.
                    if (titleView == null || trackTitle == null
                            || trackTitle.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means the position is unknown, which shows as 0:00 at
                    // the bar's start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Polling starts only while the service reports playing; progressRunnable then
                    // reposts itself every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Only user drags seek. Programmatic setProgress calls arrive with
                            // fromUser false and are ignored, so polling cannot feed back into
                            // seeking. Dragging while another playlist plays updates only the
                            // label.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private void startTimeBlink() {
        // Starts the repeating toggle that blinkHandler's runnable applies to the current-time
        // view.
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping forces the time view visible, so a blink stopped during its hidden phase does
        // not leave the time invisible. Nothing happens until the view has been looked up.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the service position, updates the bar and label, and posts itself again one second
     * later while the service still reports playing. The first time isPlaying is false, the chain
     * ends until updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout this screen's base class inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557696_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Writes the keys onCreate reads back. The track-info scroll offset is refreshed from the live
     * scroll view only while dialog 2 is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the sound type stored in ensureStoragePermissionThenSet, so a grant
     * finishes that sound with the stored track. Pending state is cleared afterwards in every
     * case, even for codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionRequestTrack,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionRequestTrack, 
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Stores the type and track, then offers the system WRITE_SETTINGS screen for this package
     * with request code 50. onActivityResult goes on from there, and declining or cancelling
     * clears the stored request.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        permissionRequestCode = type;
        permissionRequestTrack = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int buttonId) {
                    switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.shakira"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the track-info dialog built around trackInfoView; onPrepareDialog refills it
        // every time. Id 3 is an indeterminate progress dialog. Cancelling it stops the running
        // fetch and removes the dialog, so it is built again next time, but only when a fetch task
        // is set.
        switch (id) {
        case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the info is not shown
                            // again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                    ;
            }
            break;
        case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 it fills each section and hides a section's heading, line and text together
        // when its value is empty. For id 3 it starts the fetch that suits the pending item: a
        // live stream, a bundled asset, or anything else by URL. Each fetch ends in showTrackInfo,
        // through the callback objects or a posted runnable.
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null
                        && trackInfoTitle.length() > 0 ?
                        trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = 
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) 
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // at once would be clamped to the old, empty content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched again only when its URL differs from lastBadHtml;
                    // otherwise its info is shown at once with empty metadata.
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        Audio557696LoadCallback listener =
                            new Audio557696LoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    return;
                }

                pendingItem = item;
                Audio557696TrackInfoCallback listener =
                    new Audio557696TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;

                    try {
                        String filename = item.url;

                        // A non-empty playlist folder is placed in front of the asset name; for
                        // example, folder "music" and URL "a.mp3" give "music/a.mp3".
                        String basePath = (playlist != null) ? playlist.folder : null;
                        if (basePath != null && !"".equals(basePath)) {
                            filename = basePath + "/" + filename;
                        }

                        task.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(filename)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the info
                        // dialog is still shown through the posted runnable, just without
                        // metadata.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio557696ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                AudioMetadataTask task = new AudioMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.url});
            } else {
                // Without a pending item, the posted error runnable reports the failure instead of
                // leaving the progress dialog up.
                if (handler != null) {
                    handler.post(new Audio557696TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * A static entry point so code outside this class can reach the private showTrackInfo.
     */
    static void showTrackInfo(Audio557696 audio, AudioItem item,
            TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Fills the fields dialog 2 shows. Metadata other than the shared TrackMetadata.empty()
     * instance (compared by reference) adds the stream's song title below the item title after a
     * blank line, and builds five status lines: online state, listener counts, peak, maximum and
     * bitrate. Artist, album and year are always cleared, and the description always comes from
     * the item.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String status;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle()
                : item.title;
            status = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These static helpers let code outside the class reset single fields; each returns the value
     * it wrote, so a caller can use the call as an expression.
     */
    static int resetTrackInfoScroll(Audio557696 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio557696 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio557696 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces progress dialog 3 with info
     * dialog 2, starting at the top of its scroll.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml, so while lastBadHtml is null
     * every non-null URL counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * When the refresh item does not exist yet, the request is kept in progressRunning and
     * onCreateOptionsMenu calls this again once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any spinner request that was waiting for the menu to be created.
        progressRunning = false;
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; the result comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.lantavel.shakira.Audio557696.PlaylistManager.action.LOAD",
            null, this, Audio557696_PlaylistManager.class);
        intent.putExtra(
            "com.lantavel.shakira.PlaylistManager.extra.FILENAME",
            "Audio557696_playlist.json");
        intent.putExtra(
            "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager a playlist shell with this screen's name, source, modes and id, plus the
     * ids of the four track resource arrays, and asks it to save after expanding. The result comes
     * back as PLAYLIST_EXPANDED or an ERROR broadcast. The application context is used for the
     * intent, so the request does not depend on this activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.lantavel.shakira.Audio557696.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio557696_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio557696/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio557696_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio557696_track_files);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio557696_track_titles);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio557696_track_descriptions);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio557696_track_types);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME",
            "Audio557696_playlist.json");
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the new playlist, then
     * restores the scroll position. A pending autoplay starts only when the service is stopped, or
     * paused on a different playlist, so playback of this playlist already running is never
     * restarted. Once there is a playlist and a service, autoPlayTrack is consumed whether or not
     * the track started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio557696));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads "listIndex" from the activity-private preferences, default 0, and scrolls the list so
     * that row is in view.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisiblePosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and selected track, all in the activity-private preferences; commit
     * writes them before it returns.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState",
                            playlist.playerState.name());
                        index = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", index);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Each tick shows the current-time view if it is hidden and hides it if it is shown, then
     * flips the flag; until the view has been looked up, ticks do nothing.
     */
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn
                    ? View.VISIBLE
                    : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
}
