/*
 * Runs the audio playlist screen: it shows a list of tracks with play, pause, seek, shuffle and
 * repeat controls and forwards the user's choices to a bound AudioService, which does the playing.
 * The playlist is either built right away from resource arrays or requested from
 * Audio557742_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new list. onCreate builds or requests the playlist, onStart binds the audio and
 * cache services and registers the receivers, and onStop saves, unbinds and unregisters, so most
 * fields are only valid between onStart and onStop. A background CacheSyncTask starts when the
 * cache service connects and reconciles each track's cache state with the list. Context menu
 * entries set ringtones after a permission flow, download or delete cached files, share a track or
 * fetch track information into a dialog.
 */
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
import android.support.v4.content.ContextCompat;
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
 * The activity listens to its own buttons and, through the adapter built in refreshList, to row
 * taps and row long-presses, so every user action on the list or the controls arrives in a method
 * of this class.
 */
public class Audio557742
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by all instances because it is static; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it in, and for the metadata dialog it also starts the fetch.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int METADATA_DIALOG_ID = 3;
    /**
     * Bundle key under which the title text of the player bar survives recreation, so an error or
     * status message is not lost on rotation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * The five playlist manager actions: onStart registers PlaylistManagerReceiver for exactly
     * these, and its onReceive compares the incoming action against them, so a new action has to
     * be added in both places.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.ERROR";
    /**
     * One file name is used for every playlist manager request (save, load, expand, and the load
     * intent attached to download-and-play), so all of them read and write the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio557742_playlist.json";
    /**
     * Handed to the cache service on connect: the first becomes its current file and the second is
     * merged into it and then deleted.
     */
    private static final String SAVED_QUEUE_FILENAME = "audio_cache.dat";
    private static final String SAVED_QUEUE_ARCHIVE_NAME = "Audio557742_cache.dat";
    private static final String ANALYTICS_CATEGORY = "Audio";
    /**
     * Intent extra holding the track to start once the service and list are ready; -1 or a missing
     * extra means no autoplay.
     */
    private static final String AUTOPLAY_TRACK_INDEX_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Keys for onSaveInstanceState; onCreate reads each one back, so a key added on one side must
     * be added on the other.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * The three ringtone codes do double duty: they are stored in permissionRequestCode to
     * remember which sound type was asked for, and they are the request codes for the storage
     * permission, so onRequestPermissionsResult can switch on them.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the three codes above so results cannot be confused.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;

    // Station used in the share text.
    int stationId = -1;

    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this remembers the pending ringtone choice while a
     * permission dialog or the settings screen is open; -1 in either means nothing is pending, and
     * each outcome resets both.
     */
    private int permissionTrackIndex = -1;

    // Views
    private SeekBar seekBar;
    /**
     * These view fields are looked up lazily by the setters; onStop nulls some of them so the
     * lookup runs again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last primary color from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;

    // Refresh menu reference
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu and its refresh item exist;
     * onCreateOptionsMenu sees it and starts the progress then.
     */
    private boolean startProgressWhenReady;

    // Track information popup
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows; showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and they are saved and restored so the dialog
     * can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track information is being fetched; it is saved as a parcelable, so a
     * recreated activity knows a fetch was running and loads the playlist at once.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Last HTML retrieved from a streaming server that held no metadata
    volatile String lastBadHtml;

    // Shows whether this activity can get new tracks from the server
    private boolean needRefreshAction;

    // Shows whether the activity is being recreated
    private boolean retainingInstance;

    // Shows whether the playlist can be loaded and expanded.
    private boolean playlistExpandable;

    // Receiver for the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Current playlist
    private Playlist playlist;

    private AudioCacheApi pendingTask;

    // How the audio is being played
    private PlayerType playbackMode = PlayerType.STREAM;

    // Task which syncs the cache states with the playlist
    private CacheSyncTask cacheSyncTask;

    // Shows whether the first track should be played once the list is ready
    private boolean refreshPending;

    // Rotation of the display when the activity was created
    private int displayRotation = -1;

    // GUI elements
    private String statusText;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting ARGB colors for the controls; applyThemeColors replaces both with theme colors from
     * onCreate onward.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * These flags decide which context menu items are added and whether the matching actions run.
     */
    private boolean shareInActionBar = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Flipped on every blink so the current time view alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;

    // Audio player
    private AudioService audioService;
    /**
     * Stored so onStop can unregister it; null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBindingPending blocks a second bindService call while a bind is already in flight;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;

    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set true when the cache service connects and false when it disconnects.
     */
    private boolean cacheServiceBound;

    // Ringtone setting
    private SetRingtoneReceiver setRingtoneReceiver;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

    // Local broadcast manager for receiving quick messages from the audio service
    private LocalBroadcastManager localBroadcastManager;

    // Track to play as soon as the audio service is connected
    private int autoPlayTrackIndex = -1;


    // ---------------------------------------------------
    // Audio service connection.
    // ---------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds: it takes the service from the binder,
        // refreshes the controls, reconciles the service playlist with the activity playlist, and
        // then starts any track that was waiting for the service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service read from its serviceReference;
            // get() can yield null, which is why audioService is checked before use below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Refreshing first lets the seek bar, times and buttons show the service's state
            // before the playlist sync below.
            updatePlayerUi();
            // A paused service playing this playlist makes the current time blink, matching what
            // the Paused broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // Sync the audio player's playlist with our playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service has nothing to play yet, so
                // the activity playlist is handed over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Audio service hasn't been set up yet. Give it the activity playlist.
                    audioService.setPlaylist(playlist);
                    // Each place in this activity that hands a playlist to the service also sets
                    // trackIndex to 0.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // Audio service already has an audio list. Sync it with the activity playlist.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Overwrite the activity playlist with the audio service playlist.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter must be pointed at the shared instance too, or the rows
                        // would keep drawing the old object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Play the requested track now that the service is ready.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    // A pending refresh starts from the first track.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The modes come from preferences first (see getShuffleMode), so the indicators show
            // the saved choice even if the service holds other values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService field keeps its last reference, so code
            // that checks audioService for null can still reach it.
            serviceBound = false;
        }
    };

    // ---------------------------------------------------
    // Cache service connection.
    // ---------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connect the cache service gets its current file name, the archived cache is merged
        // into it, and a fresh CacheSyncTask starts reconciling cache states with the list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename(SAVED_QUEUE_FILENAME);
            audioCacheService.mergeAndDeleteCache(SAVED_QUEUE_ARCHIVE_NAME);
            // A new task is needed on every connect because an AsyncTask can execute only once;
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio557742.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The task field is dropped together with the binding.
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        // Each call flips the visibility of the current time view; the view is skipped while it
        // has not been looked up yet.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn
                        ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and current time; it re-posts itself
     * only while the service reports playing, so after a pause or stop the polling ends until
     * updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the time then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Posting on the seek bar ties the callback to that view; once onStop nulls
                    // the seekBar field, a late run does nothing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent class names come from a string array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is left to the shared helper, with "material"
        // as its argument.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // ---------------------------------------------------
    // Broadcast receiver to handle broadcasts from the audio service.
    // ---------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's local broadcasts; each one updates the player bar and then
         * the list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts about some other playlist are ignored, so a service playing another list
            // never changes this screen.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing resets the progress to zero, shows the pause button and takes the
                    // title from the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it may have to be looked up again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared unless it already shows the no-track text,
                        // so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until the next
                    // Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position extra defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The local statusText hides the field of the same name; an empty or missing text
                // becomes the no-track message, and while the service is stopped any other text is
                // blanked unless the bar already shows that message.
                String statusText = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                {
                    statusText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (Audio557742.this.statusText != null &&
                            !Audio557742.this.statusText.equals(getString(R.string.no_track)))
                    {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            }
            else if (!"com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.shakira.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                if (statusText != null)
                {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    // ---------------------------------------------------
    // Broadcast receiver to handle broadcasts from the ringtone service;
    // ---------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lantavel.shakira.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ---------------------------------------------------
    // Broadcast receiver to handle broadcasts from the audio cache service.
    // ---------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // ---------------------------------------------------
    // Broadcast receiver to receive playlists from the
    // PlaylistManager service.
    // ---------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's answers: LOADED and EXPANDED replace the current
         * playlist, NOT_LOADED starts an expansion, and ERROR may stop the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist is replaced: false when there is no service or the
                // service holds a playlist that differs, true when the service holds no playlist
                // or the same one.
                boolean playlistIsSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistIsSame = false;
                }
                // The modes are read before the swap so the incoming playlist takes over the
                // user's current shuffle and repeat settings rather than the ones stored in the
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static holder, not through the
                // intent.
                Playlist newPlaylist = Audio557742_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the playing track's index and state into the new
                    // object before the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (playlistIsSame)
                    {
                        // Sync the current activity to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A stored playlist that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Same handling as LOADED, except that nothing is saved here, because the expand
                // request asks the manager to save after expanding.
                boolean playlistIsSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistIsSame = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio557742_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress is hidden even when no playlist came back, so the refresh spinner does
                // not stay on.
                hideRefreshProgress();
            }
            else if (!PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)
                    && PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action))
            {
                // The status extra names a PlaylistStatus constant; valueOf throws for any other
                // name.
                String statusText = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expansion error needs action here, since only an expansion shows
                        // progress.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------
    // Make sure the audio service playlist has the same items as the
    // current activity playlist.
    // ---------------------------------------------------
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Before handing a new playlist to the service, it carries over which track the service is
        // playing; a new playlist whose tracks differ from the service's is not handed over at
        // all.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Nothing is copied when the service already holds the activity's current object,
                // but the new playlist is still handed over below.
                if (!servicePlaylist.equals(playlist))
                {
                    // Returning early leaves the service on its own playlist and skips the
                    // setPlaylist below.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Take the current index from the service playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the current index doesn't hold the currently playing
                    // track, then find the current track in the new playlist.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        // The playing track is looked up in the new list first as an item and then
                        // by URL; for example, a track at index 3 in the service list that sits at
                        // index 5 in the new list makes 5 the new current index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 (track not found or nothing playing) leaves the new
                    // playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows of the new list show play or pause for
                // the current track at once.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    // ---------------------------------------------------
    // Set up the layout, the controls and the playlist.
    // ---------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, restores the saved state, then either builds
        // the playlist from resources or asks the playlist manager for it, and finally applies the
        // theme colors.
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557742_activity_title);

        // Inflate the music controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls live in a ViewStub; inflating it replaces the stub, and a failed inflate
        // hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null)
        {
            // The button fields are still null on first creation, so this lookup is what fills
            // them.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous track button
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        // Next track button
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        // Shuffle mode indicator
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setOnClickListener(this);
        }

        // Change repeat mode
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full layout pass when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Use the default station if none is set.
        if (stationId == -1)
        {
            // -1 means no station was set, so the default station id from StationNames is used.
            stationId = StationNames.getDefaultStationId(this);
        }

        // Restore saved state
        boolean gettingTrackInfo = false;
        // Restores the info dialog fields and refresh flags saved by onSaveInstanceState; on a
        // fresh start every field keeps its default.
        if (savedInstanceState != null)
        {
            // Restore track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved pending item means a fetch was running when the activity was destroyed.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // Restore other state
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the title here keeps an error or status message across rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_ACTION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Get the track index to play automatically once the service is ready.
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra yields -1, and only values of 0 or more trigger autoplay in the
            // service connection and in refreshList.
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_INDEX_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        refreshPending = false;
        // When the manager is idle the activity decides how to get a playlist; when it is busy,
        // the LOADED or EXPANDED broadcast will deliver one later.
        if (!Audio557742_PlaylistManager.isLoading(this))
        {
            // Playlist manager is not loading, check whether the playlist needs a refresh.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio557742_track_types,
                    R.array.Audio557742_track_files);
            // An expandable playlist comes from the manager, so the refresh menu item is needed.
            if (playlistExpandable)
            {
                // The playlist needs to be loaded, and expanded if needed.
                needRefreshAction = true;

                // Load right away if track info is shown or being fetched,
                // otherwise reload the playlist if it is more than a day old.
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24; // millisecs x secs x mins x hours
                // With the info dialog open or a fetch pending, a max age of 0 makes the manager
                // load without waiting for the one-day limit.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // The playlist is static, no need to send any intents.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio557742/playlist_7";
                // addTracks reads the four parallel resource arrays of files, titles, descriptions
                // and types.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio557742_track_files,
                        R.array.Audio557742_track_titles,
                        R.array.Audio557742_track_descriptions,
                        R.array.Audio557742_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                // refreshList creates the adapter on this first call.
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                // The playlist is being loaded; find out whether it can be expanded
                // so we know whether to show the refresh button.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio557742_track_types,
                        R.array.Audio557742_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, refresh progress is shown; before the menu exists, this
            // only sets startProgressWhenReady.
            if (Audio557742_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Enable volume buttons to control volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, so the rotation is read only when a display exists.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means take the accent color from the toolbar theme.
        applyThemeColors(-1); // Set initial color
    }

    // ---------------------------------------------------
    // Prepare for activity start.
    //
    // Set up ringtone and audio service receivers and bind
    // to the audio service.
    // ---------------------------------------------------
    @Override
    public void onStart()
    {
        // Binds the audio and cache services and registers the three local receivers; each
        // receiver is registered only while its field is null, so repeated starts do not register
        // it twice.
        super.onStart();

        // Player type is read from the preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START intent both creates the service if needed and binds to it; the guard prevents
        // a second bind before the first one connects.
        if (!serviceBound && !serviceBindingPending)
        {
            serviceBindingPending = true;
            Intent intent = new Intent("com.lantavel.shakira.audio.action.START",
                    null, this, AudioService.class)
                    .putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, and each connect
        // starts a new CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver to handle status messages from AudioService.
        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, through the
            // same manager.
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver to handle status messages from the SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up receiver to get status from playlist manager
        if (playlistManagerReceiver == null)
        {
            // The filter lists all five playlist manager actions; SAVED is received but handled by
            // no branch.
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the player is already bound, we can get the player state and update the UI.
        updatePlayerUi();
    }


    // ---------------------------------------------------
    // Prepare for activity stop.
    // ---------------------------------------------------
    @Override
    public void onStop()
    {
        // Saves an expandable playlist, cancels the cache sync, unbinds the services, unregisters
        // the receivers and drops cached views, undoing onStart in the same order.
        super.onStop();

        // If the playlist has not been saved, then save it now.
        if (playlistExpandable && !Audio557742_PlaylistManager.isSavingOrExpanding(this))
        {
            // The save is skipped while the manager is saving or expanding, since a save is
            // already on its way in those cases.
            savePlaylist();
        }

        // Stop cache syncing.
        if (cacheSyncTask != null)
        {
            // Cancelling stops the loop in doInBackground at its next check and keeps
            // onPostExecute from touching the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from services not needed when stopped
        unbindService(cacheConnection);
        // The player is unbound only when a connection was made; both flags are cleared so the
        // next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }

        // Disconnect receiver from the audio service
        if (audioServiceReceiver != null)
        {
            // Each receiver field is nulled after unregistering so onStart will create and
            // register a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect receiver from the ringtone service
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Disconnect receiver from the playlist manager service
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nullify player widgets. This will ensure they get reset when an activity is
        // restored.
        trackTitleView = null;
        // With the field nulled, the progress updater stops at its next run and the next lookup
        // finds the view in the current layout.
        seekBar = null;
        // Progress is hidden on stop, and the startProgressWhenReady flag is cleared with it.
        hideRefreshProgress();
    }

    /**
     * Reload or expand an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart()
    {
        // On return from the background an expandable playlist is refreshed: an EXPANDED status
        // triggers a new expansion, and a SAVED status triggers a load with a one-day limit
        // (86,400,000 ms, as in onCreate).
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio557742_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Cancel any pending extraction
        if (trackInfoTask != null)
        {
            // Cancels the fetch so its callback does not run against a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * After dialog has been created, set up contents.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, copies the stored trackInfo fields into its views; for the progress
        // dialog, starts fetching the info for pendingInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // trackInfoView is set in onCreateDialog, so this runs only after the dialog has been
            // built.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set track title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    String titleText = null;
                    // An empty or missing title shows a placeholder string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText = trackInfoTitle;
                    }
                    else
                    {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }

                // Set artist information
                int visibility = View.GONE;
                // Every section (artist, album, year, Shoutcast, description) has a heading, a
                // divider line and a text view, and all three are shown only when the field is
                // non-empty, otherwise hidden with GONE so they take no space.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                // Set album information
                heading = trackInfoView.findViewById(R.id.album_heading);
                // The album section follows the same rule as the artist section.
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                // Set year information
                heading = trackInfoView.findViewById(R.id.year_heading);
                // The year section follows the same rule.
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                // Set Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                // The Shoutcast block holds the server status text that showTrackInfo builds.
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visibility);
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }

                // Set track description
                heading = trackInfoView.findViewById(R.id.description_heading);
                // The description may be long, which is why only this section restores the scroll
                // position.
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    visibility = View.VISIBLE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visibility);
                        // The scroll is posted so it runs after the dialog has been laid out; done
                        // at once, the view would not yet have the height needed to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore previous scroll position once the view has been drawn
                            // again.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    visibility = View.GONE;
                    if (heading != null)
                    {
                        heading.setVisibility(visibility);
                    }
                    if (line != null)
                    {
                        line.setVisibility(visibility);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(visibility);
                    }
                }
            }
        }
        else if (id == METADATA_DIALOG_ID)
        {
            // Start task to get track info.
            AudioItem item = pendingInfoItem;
            // The item was set by the track-info menu entry or restored from saved state.
            if (item != null)
            {
                // For a live stream a network fetch runs only when the item's URL differs from
                // lastBadHtml; otherwise the dialog opens with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.url))
                    {
                        pendingInfoItem = item;
                        // The callback keeps the activity and the item so it can show the result
                        // when the task ends.
                        Audio557742LoadCallback listener = new Audio557742LoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Non-stream tracks read metadata from the file: packaged assets through a
                    // file descriptor, anything else from its URL string.
                    pendingInfoItem = item;
                    Audio557742TrackInfoCallback listener = new Audio557742TrackInfoCallback(this, item);
                    String uriString = item.url;
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            // Asset files may be kept in the playlist's folder.
                            String assetPath = uriString;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets can sit under the playlist's folder; for example, folder
                            // "music" and url "song.mp3" open "music/song.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened this way;
                            // the catch clears the fetch state and still shows the dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                // Posting delays the dialog until onPrepareDialog has returned.
                                handler.post(new Audio557742ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        AudioMetadataTask task = new AudioMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{uriString});
                    }
                }
            }
            else
            {
                // With no item there is nothing to fetch, so an error runnable is posted instead.
                if (handler != null)
                {
                    handler.post(new Audio557742TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Accessor for code outside this class.
     */
    static int resetTrackInfoScroll(Audio557742 audio)
    {
        // Static helpers let the callback and runnable classes reach fields of this activity; the
        // return values are constants.
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio557742 audio)
    {
        audio.pendingInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio557742 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    static void showTrackInfo(Audio557742 audio, AudioItem item, TrackMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
     * trackInfo fields from the result and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next fetch gets a new one
                    // from onCreateDialog.
                    removeDialog(METADATA_DIALOG_ID);
                    // The empty result is compared by reference against TrackMetadata.empty(),
                    // which is what the live-stream branch passes when no fetch was made.
                    if (result != null && result != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title is appended after a blank line; for example, "Station"
                        // and "Song" give "Station", two line separators, then "Song".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line, through formatted resource strings.
                        builder.append(getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(
                                R.string.metadata_bitrate,
                                result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so only the title, Shoutcast and
                    // description sections are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields just set into the
                    // views.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Create handler for dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the info dialog around an inflated layout and the metadata dialog as an
        // indeterminate progress dialog; any other id goes to the superclass.
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case METADATA_DIALOG_ID:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling is acted on only while a task exists; the dialog is then
                        // removed so the next request builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(METADATA_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // ---------------------------------------------------
    // Save any unsaved state variables when changing layout (such as 
    // between portrait or landscape).
    // ---------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the info dialog state, the pending fetch, the refresh flags and the title so
        // onCreate can rebuild the same screen.
        super.onSaveInstanceState(outState);

        // Only a running fetch is saved; its absence restores pendingInfoItem as null.
        if (pendingInfoItem != null)
        {
            // Save a pending metadata task if it exists.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }

        // Save last HTML not containing metadata.
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        // Save any open dialogs
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read live from the open dialog; when the dialog is closed,
        // nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Save playlist refresh state.
        outState.putBoolean(START_PROGRESS_WHEN_READY_ACTION_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // Save status text
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Remember that the instance is being retained for recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ---------------------------------------------------
    // Handle click events.
    // ---------------------------------------------------
    @Override
    public void onClick(View button)
    {
        // The view id picks the action; the transport buttons send intents to the service, and the
        // shuffle and repeat indicators change the modes.
        if (button == null)
        {
            return;
        }
        int id = button.getId();
        // Play hands the activity playlist to the service and starts at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play)
        {
            // Tell the audio service to start playing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass())
                        .putExtra("com.lantavel.shakira.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0)
                        .putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this playlist, prev goes to the service; otherwise only
            // the highlighted track in the list moves.
            if (isCurrentPlaylistPlaying())
            {
                final Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the advance as a user action rather than the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between the two modes and shows a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast each
            // time.
            switch (repeatMode)
            {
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


    // ---------------------------------------------------
    // Handle track context menu selections.
    // ---------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu uses the track position as the item id and the action as the
        // group id, so resId here is a playlist index and -1 means no track.
        final int resId = item.getItemId();
        if (resId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Ringtone, notification and alarm share one flow: with write-settings access, go on
            // to the storage permission; without it, send the user to the system settings screen
            // first.
            case 1: // Ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyPermissionThenSet(PERMISSION_REQUEST_FOR_RINGTONE, resId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, resId);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyPermissionThenSet(PERMISSION_REQUEST_FOR_NOTIFICATION, resId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, resId);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        applyPermissionThenSet(PERMISSION_REQUEST_FOR_ALARM, resId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, resId);
                    }
                }
                break;
            case 4: // Share
                if (shareAllowed)
                {
                    // Sharing sends plain text built by formatTrackLabel, falling back to the
                    // station name when that text is empty.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null)
                        {
                            String shareText = formatTrackLabel(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play wraps a PLAY intent for this track in a PendingIntent that the
            // cache service fires after the download; the attached load intent lets the player
            // reload the saved playlist.
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A new request code per PendingIntent keeps the system from reusing an
                        // earlier PendingIntent whose intent compares equal, which would carry
                        // stale extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lantavel.shakira.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", resId);
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557742_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.lantavel.shakira.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio557742_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same URL and autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(
                                        audioItem.url, false, true, intent);
                            }
                            else
                            {
                                final Intent startIntent = new Intent(
                                        "com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url)
                                        .putExtra("com.lantavel.shakira.extra.AUTOPLAY", true)
                                        .putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", intent);
                                startService(startIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download to the cache, with no autoplay; live streams and items that are not
            // downloadable are skipped.
            case 12: // Download to cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resId);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url);
                            }
                            else
                            {
                                final Intent startIntent = new Intent(
                                        "com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url)
                                        .putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: // Cancel download
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the track at resId.
            case 14:
            case 15: // Play
                playTrack(resId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and resId is its
            // current track, so they never touch another list's playback.
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds the current track to 0 before its cached size is set to 0; for any other
            // track only the size is reset, and the rows are redrawn when something changed.
            case 18: // Reset the cached size of a track
                if (audioService != null && playlist != null)
                {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(resId))
                    {
                        // Rewind this track so that it can be cleared
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUrl(resId), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // The audio service is not playing this item, just
                        // reset the cache size.
                        audioCacheService.setItemSize(playlist.getUrl(resId), 0);
                        refreshList = true;
                    }
                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound service when possible, otherwise through a DELETE intent.
            case 19: // Delete saved audio file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            final Intent startIntent = new Intent(
                                    "com.lantavel.shakira.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class)
                                    .putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // The fetch itself starts in onPrepareDialog once the progress dialog is shown.
            case 6: // Get track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(resId);
                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;
                        // Show the progress dialog while the track information is fetched.
                        showDialog(METADATA_DIALOG_ID);
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true even when
                // its action did nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // ---------------------------------------------------
    // Display the proper set of menu options (found in menu XML file).
    // ---------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu, places share in the action bar, and keeps the refresh item only for
        // playlists that can be refreshed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share menu option to action bar to share current song
        if (shareInActionBar)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Remove refresh menu item if the playlist can't be refreshed.
        if (needRefreshAction)
        {
            // The refresh item is kept so showRefreshProgress can expand its action view; a
            // progress request that came before the menu existed is honoured here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Nulling the field makes later progress calls only set the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Check the current shuffle and repeat modes in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null)
            {
                MenuItem item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null)
            {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(repeatModeId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group numbers added here must match the cases in onContextItemSelected, and position is
     * stored as the item id for that method to read.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, since startSetRingtone refuses a ringtone
            // without it.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries are offered only for downloadable tracks that are not
            // live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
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
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ---------------------------------------------------
    // Ask for storage permission, then set the selected track
    // as a ringtone, notification or alarm sound.
    // ---------------------------------------------------
    private void applyPermissionThenSet(int requestCode, int position)
    {
        // Stores the pending request, then asks for storage permission; with permission already
        // granted it sets the sound at once and clears the pending request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog explains why before the
            // permission request runs.
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldProvideRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which the
                                        // negative button or a cancel resets to -1.
                                        ActivityCompat.requestPermissions(Audio557742.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionRequestCode)
            {
                // The stored code picks the RingtoneManager type passed on.
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM:
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared afterwards so a later permission result does not repeat the action.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    // ---------------------------------------------------
    // Start the service which sets a track as a ringtone type.
    // ---------------------------------------------------
    private void startSetRingtone(int position, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones; only then does SetRingtoneService get the item, the
        // playlist folder and the type.
        if (hasExternalStorage())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder is passed so the service can find asset tracks kept under the
                    // playlist's folder.
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------
    // Get the display name of a ringtone type.
    // ---------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display string: TYPE_ALARM gives alarm_sound,
        // TYPE_RINGTONE gives ringtone, TYPE_NOTIFICATION gives notification_sound, and any other
        // value throws IllegalArgumentException.
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    // ---------------------------------------------------
    // Handle the user confirmation response.
    // ---------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each ringtone code goes on only when the first permission was granted; pending state is
        // cleared whatever the outcome.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_FOR_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_FOR_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_FOR_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Codes this activity did not request go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // ---------------------------------------------------
    // Display the dialog asking the user whether to allow write permission.
    // ---------------------------------------------------
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Records the pending request and asks whether to open the system write-settings screen;
        // the answer comes back in onActivityResult under code 50.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // the general list.
                                permissionIntent.setData(Uri.parse("package:com.lantavel.shakira"));
                                startActivityForResult(permissionIntent,
                                        MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // ---------------------------------------------------
    // Handle the activity result when the user goes to the settings
    // activity, and then proceed from there.
    // ---------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Write-settings access is checked again on return, because the screen's result code says
        // nothing about the switch; with access granted, the stored request goes on through
        // applyPermissionThenSet, which still asks for storage permission.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // The user now has permission to write to settings. Proceed
                // with the previous request if it is still known.
                if (permissionRequestCode != -1 &&
                        permissionTrackIndex != -1)
                {
                    applyPermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------
    // Save the list position whenever the activity is paused.
    // ---------------------------------------------------
    @Override
    public void onPause()
    {
        // Saving the list position on every pause lets restoreListPosition scroll back to it when
        // the list is next rebuilt.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Do nothing on the user leaving hint.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    // ---------------------------------------------------
    // Set the layout of the activity.
    // ---------------------------------------------------
    @Override
    protected void setContentView()
    {
        // Supplies the layout to the base class, which inflates it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle when a new ad is received.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad container is reloaded when a late ad arrives.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Save the current playlist into a JSON file.
     */
    private void savePlaylist()
    {
        // The playlist goes into the manager's static holder before the SAVE intent is sent; the
        // intent carries only the file name.
        Intent intent = new Intent("com.lantavel.shakira.Audio557742.PlaylistManager.action.SAVE",
                null, this, Audio557742_PlaylistManager.class)
                .putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio557742_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist()
    {
        // Seeds the manager with an empty playlist that has the current modes, with no tracks
        // added here, and sends EXPAND with the four resource array ids; the result arrives later
        // as an EXPANDED or ERROR broadcast.
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.lantavel.shakira.Audio557742.PlaylistManager.action.EXPAND",
                null, context, Audio557742_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio557742/playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio557742_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557742_track_files);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557742_track_titles);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557742_track_descriptions);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557742_track_types);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress runs until the receiver calls hideRefreshProgress.
        showRefreshProgress();
    }

    /**
     * Save the list position and player state in the activity preferences.
     */
    private void saveListPosition()
    {
        // Stores the first fully visible row together with the playlist's player state and current
        // index in the activity's private preferences.
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no row fully visible, or an empty list) is stored as 0.
            if (firstPosition == -1)
            {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get the shared preferences of the audio activity.
     */
    private SharedPreferences getPrefs()
    {
        // This named file holds the shuffle and repeat modes; it is separate from the
        // activity-private preferences that hold the list position.
        return this.getSharedPreferences(
                "com.lantavel.shakira.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode from shared preferences if available, otherwise
     * from the playlist, then the player service, or use the default shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
        // fallbacks below are reached only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Get the repeat mode from shared preferences if available, otherwise
     * from the playlist, then the player service, or use the default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get shuffle mode from shared preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
            // constant.
            String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return mode;
    }

    /**
     * Get repeat mode from shared preferences.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same pattern as loadShuffleMode, defaulting to OFF.
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    // ---------------------------------------------------
    // Restore the saved list position.
    // ---------------------------------------------------
    private void restoreListPosition()
    {
        // Scrolls to the stored first row, or to row 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Refresh the list using the current playlist and restore the position.
     */
    private void refreshList()
    {
        // Creates the adapter on first use, with this activity as all three listeners, or points
        // the existing adapter at the current playlist; then restores the scroll and may start a
        // waiting track.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // Create new adapter to use with recycler view
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio557742));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Play a pending track now that the list is ready, if the player is
        // active, or paused on another playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                // A waiting track starts only when the service is stopped, or paused on another
                // playlist; if the service is playing, the request is dropped so current playback
                // goes on.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistIsSame)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With nothing to play, the method returns here and refreshPending stays as it is.
                if (!refreshPending)
                {
                    return;
                }
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistIsSame)
                {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /*****
     * Return true if the current playlist is the same as the playlist
     * in the audio service.
     *
     * @return true if the current playlist is the same as in the audio service.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Despite its name, this only checks that the service holds a playlist with the same
        // tracks; it does not check that anything is playing.
        boolean playlistIsSame = false;
        if (audioService != null && playlist != null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                playlistIsSame = true;
            }
        }
        return playlistIsSame;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) no runtime check exists, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without it.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage()
    {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage counts as no storage.
        boolean result = true;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            result = false;
        }
        return result;
    }

    private void showRefreshProgress()
    {
        // Expanding the refresh item's action view shows the progress; with no item yet, the flag
        // defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // The flag is cleared even without a menu item, so a deferred progress is cancelled too.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here set consumed; the others go to the superclass.
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Saving the position first lets the rebuilt list scroll back to the same place.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item goes to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
            {
                // Uses the service's now-playing text when a track is loaded, adding the item's
                // URL after a space for remote items; otherwise it labels the playlist's current
                // track; failing both, it names the station.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            // Shuffle changes leave consumed false, so the superclass still receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                break;
        }
        if (!consumed)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    // ---------------------------------------------------
    // Shuffle/repeat indicators
    // ---------------------------------------------------

    /*****
     * Update the icon to show the repeat mode.
     *
     * @param repeatMode a Playlist.RepeatMode value.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
        // the accent color, and ALL_TRACKS the plain icon in the accent color.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The final filter set here replaces any filter set earlier in the switch.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE keeps the current
        // drawable and only tints it with the accent.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*****
     * Set the shuffle mode in the audio service playlist and this activity's
     * playlist.
     *
     * @param shuffleMode a value from Playlist.ShuffleMode.
     * @param msg a message to show to the user, or null if none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Applies the mode to the activity playlist and the service playlist, updates the icon,
        // saves the mode under PLAYLIST_MODE, and shows msg if one was given.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service shares the object just shuffled, hasSameOrder holds and the
                // list is not shuffled twice; a separate copy is shuffled on its own.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // The repeat mode goes to the service through its setter and to the activity playlist
        // directly, then is saved under REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Build the "listening to" text of a track for sharing.
     */
    private String formatTrackLabel(AudioItem audioItem)
    {
        // Builds the share text: title plus album, artist and year in brackets when present, then
        // the URL for remote items; without a title the URL alone is used. Title "Song", album
        // "Album" and year "Year" give "Song (Album, Year)"; artist "Artist" alone gives "Song
        // (Artist)".
        String label = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                label = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    label += " (";
                    if (hasAlbum)
                    {
                        label += album;
                        if (hasArtist)
                        {
                            label += ", " + artist;
                        }
                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            label += artist;
                            if (hasYear)
                            {
                                label += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            label += year;
                        }
                    }
                    label += ")";
                }

                // Append the URL at the end of the track label for sharing.
                if (audioItem.isRemote())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0)
            {
                label = audioItem.url;
            }
        }
        // The label is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, label);
    }

    // ---------------------------------------------------
    // Metadata handling
    // ---------------------------------------------------
    private boolean hasNewHtml(String html)
    {
        // True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, any
        // non-null URL counts as new.
        boolean hasNewHTML = false;
        if (html != null && !html.equals(lastBadHtml))
        {
            hasNewHTML = true;
        }
        return hasNewHTML;
    }

    // ---------------------------------------------------
    // UI
    // ---------------------------------------------------

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons get the same listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Show the pause button while playing, otherwise the play button.
     * @param playing whether the player is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when the caller says playing and the service holds this
        // playlist; otherwise the play button shows.
        boolean isPlaying = false;
        if (playing && isCurrentPlaylistPlaying())
        {
            isPlaying = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show a toast message, creating the toast if necessary.
     * @param msg the message to show
     */
    private void showToast(String msg)
    {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Return the name of the analytics event of this activity.
     */
    private static String getAnalyticsEventName()
    {
        // Lower-cases the category and adds a suffix, giving "audio_event".
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Color the music controls based on the toolbar color.
     * @param primary primary color of the theme
     * @param secondary secondary or accent color of the theme
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        // -1 means no primary color; a valid one becomes the controls' background, and the
        // secondary color becomes the accent through applyThemeColors.
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    /*****
     * Apply the theme colors to the player controls.
     * @param primary accent color for the controls, or -1 to take
     *                it from the toolbar theme
     */
    private void applyThemeColors(int primary)
    {
        // -1 takes the accent from the toolbar theme; if that theme is not found, accentColor
        // keeps its previous value.
        if (primary == -1)
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = primary;
            }
        }
        else
        {
            accentColor = primary;
        }

        // Set secondary color
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        // Set colors for controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    // ---------------------------------------------------
    // Player setup
    // ---------------------------------------------------

    /**
     * Update the player UI based on the playlist information we have
     * and the information we receive from the audio service.
     */
    private void updatePlayerUi()
    {
        // Looks up the seek bar again on each call, then either resets the bar to its idle state
        // or loads duration, position, times and title from the service and restarts the progress
        // poll.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Without a service holding this playlist, the bar is disabled and shows zeros with
            // the no-track title.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's max is the duration, so positions from the service map
                    // directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when nothing meaningful is shown,
                    // so an error or status message already on the bar stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 means unknown and shows as 0:00.
                    int totalMilliseconds = audioService.getDuration();
                    String timeText = "0:00";
                    if (totalMilliseconds != -1)
                    {
                        timeText = TimeFormatter.format(totalMilliseconds);
                    }
                    setTotalTime(timeText);
                    // The poll restarts only while playing; it stops itself otherwise.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only drags by the user seek,
                // and only when the service holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow the service's real playing state here, not the caller's
                // guess.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // ---------------------------------------------------
    // Analytics
    // ---------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the activity title from resources.
        return getString(R.string.Audio557742_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_CATEGORY;
    }

    private void setTrackTitle(String statusText)
    {
        // The text is stored so onSaveInstanceState can save it and other checks can compare
        // against the no-track string.
        this.statusText = statusText;
        // The view is looked up lazily because onStop and playTrack null the field.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void stopTitleBlink()
    {
        // Stopping also forces the view visible, so a blink stopped halfway does not leave the
        // time hidden.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ---------------------------------------------------
    // Sync the cache states of the tracks with the playlist.
    // ---------------------------------------------------
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity must be assigned before execute; doInBackground reads its fields from a
         * background thread.
         */
        Audio557742 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Reconciles each track's cache state with the files on disk and with the service's
            // playback, and returns whether anything changed so onPostExecute knows to redraw.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean playlistIsSame = false;
                AudioItem currentItem = null;
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a service, the loop also fixes play states; without one, only the saved and
                // downloaded flags are checked.
                if (activity.audioService != null)
                {
                    if (activity.playlist.isSameAs(
                            activity.audioService.getPlaylist()))
                    {
                        playlistIsSame = true;
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, an empty item stands in as the
                        // current item.
                        currentItem = AudioItem.empty();
                    }

                    // The cancel check on every pass lets onStop end the loop early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.url;
                            final boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                final CacheItem cached = activity.audioCacheService.getItem(url);
                                // The saved flag is cleared when caching is off, no file name is
                                // stored, or the file is gone.
                                if (cached.saved)
                                {
                                    // If this is a saved track, remove the flag
                                    // if the file does not exist.
                                    if (!(cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cached.fileName != null &&
                                            cached.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cached.fileName)).exists()))
                                    {
                                        activity.audioCacheService.setItemSaved(
                                                url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // If this item is not saved, check if it
                                    // already exists.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A downloaded entry whose file exists is marked saved;
                                        // otherwise its state goes back to NONE.
                                        if ((
                                                cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cached.fileName)).exists()))
                                        {
                                            activity.audioCacheService.setItemSaved(
                                                    url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(
                                                    url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Start downloads that are queued if auto download
                                // is enabled.
                                CacheItem.CacheState state = cached.state;
                                // With auto download on, a queued download-capable track is
                                // started here.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A track left in PLAYING or STREAMING that is no longer the
                                    // service's current track is marked STOPPED.
                                    if (!playlistIsSame || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of the service's playlist gets STREAMING, PLAYING
                            // or PAUSED from the service's live state.
                            if (playlistIsSame)
                            {
                                if (isCurrentItem)
                                {
                                    // Set the state of the current track.
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setItemStatus(
                                                    url, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(
                                                    url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setItemStatus(
                                                url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync the saved state with the track cache
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        // Without a service, only the saved and downloaded flags are reconciled,
                        // as in the first loop.
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cached = activity.audioCacheService.getItem(url);
                                if (cached.saved)
                                {
                                    // If this is a saved track, remove the flag
                                    // if the file does not exist.
                                    if (!(cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cached.fileName != null &&
                                            cached.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cached.fileName)).exists()))
                                    {
                                        activity.audioCacheService.setItemSaved(
                                                url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // If this item is not saved, check if it
                                    // already exists.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if ((
                                                cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cached.fileName)).exists()))
                                        {
                                            activity.audioCacheService.setItemSaved(
                                                    url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(
                                                    url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean comes from doInBackground's boxed result.
            final Boolean dataWasChanged = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && dataWasChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // ---------------------------------------------------
    // Ask the playlist manager to load the saved playlist.
    // ---------------------------------------------------
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the manager to load the stored playlist no older than maxAgeMilliseconds; the
        // receiver adopts a LOADED result and expands the resources on NOT_LOADED.
        Intent intent = new Intent(
                "com.lantavel.shakira.Audio557742.PlaylistManager.action.LOAD",
                null, this, Audio557742_PlaylistManager.class)
                .putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME)
                .putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Play a selected track, and bind to the audio service if needed.
     *
     * @param position position to play in the current playlist
     */
    private void playTrack(int position)
    {
        // Marks the position as current, then, when the adapter has that item and the service is
        // set, hands the playlist to the service and sends a play intent for that index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or item, only the current index changes and nothing plays.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            final String action = audioService.getPlayAction();
            Intent intent = new Intent(action,
                    null, this, audioService.getClass())
                    .putExtra("com.lantavel.shakira.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the view makes setTrackTitle look it up again for the new track.
            trackTitleView = null;
            // When not yet bound, the play intent is reused to bind; onServiceConnected then
            // refreshes the controls, otherwise they are refreshed at once.
            if (!serviceBound)
            {
                serviceBindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }
}
