/*
 * Shows one playlist of audio tracks and controls its playback by sending Intents to a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached copies. onCreate
 * builds the playlist in one of two ways: straight from resource arrays, or through the
 * Audio557761_PlaylistManager service, which reports back with local broadcasts. onStart binds
 * both services and registers the broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so most UI state is rebuilt on each start. Playback changes from the service arrive
 * through AudioServiceReceiver and update the seek bar, times and title. The context menu covers
 * track info, sharing, downloads, and setting a track as ringtone, notification or alarm sound
 * after the needed permission steps.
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
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Handles the on-screen control buttons through onClick and receives row taps and row context-menu
 * requests from PlaylistAdapter. The activity's own playlist and the service's playlist are
 * compared with isSameAs throughout, to decide whether a control acts on the player or only on the
 * local selection.
 */
public class Audio557761
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    /**
     * Fixed activity type string reported to the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult checks for it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three values do two jobs: they are the group ids of the sound menu entries added in
     * onCreateItemContextMenu, and they are the request codes for the storage permission request.
     * onContextItemSelected and onRequestPermissionsResult both switch on them, so they must stay
     * distinct from each other and from the other menu group ids.
     */
    private static final int REQUEST_CODE_WRITE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
    /**
     * Sound types passed to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getSoundTypeLabel. No other value is accepted there.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Ids for the managed dialogs built in onCreateDialog. They are a separate id space from the
     * request codes above, so sharing the value 3 with REQUEST_CODE_WRITE_ALARM_SOUND causes no
     * clash.
     */
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, so each must differ
     * from the others and from the sound request codes. onCreateItemContextMenu adds several of
     * them using literal numbers that match these values.
     */
    private static final int CONTEXT_ID_TRACK_PODCAST_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_ID_TRACK_PODCAST_LIST_DOWNLOAD = 11;
    private static final int CONTEXT_ID_DELETE_TRACK_FILE = 19;
    private static final int CONTEXT_ID_CANCEL_TRACK_DOWNLOAD = 13;
    private static final int CONTEXT_ID_RESTART_TRACK = 18;
    private static final int CONTEXT_ID_STOP_TRACK = 17;
    private static final int CONTEXT_ID_PAUSE_TRACK = 16;
    private static final int CONTEXT_ID_STREAM_TRACK = 15;
    private static final int CONTEXT_ID_PLAY_CURRENT_TRACK = 14;
    private static final int CONTEXT_ID_TRACK_INFO = 6;
    private static final int CONTEXT_ID_SHARE_TRACK = 4;

    /**
     * Toolbar swatch colour stored by onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarSwatchColor;

    private static boolean defaultFlag = true;
    /**
     * Shared helper that isParentReachable uses to decide whether a parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Keys under which the track info dialog text and the status line are saved in
     * onSaveInstanceState and read back in onCreate. EXTRA_AUTO_PLAY_TRACK and
     * EXTRA_FROM_NOTIFICATION are read from the launching Intent.
     */
    public static final String BUNDLE_STATUS_TEXT = "StatusText";
    public static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These three keys go into the activity's own getPreferences store (saveListPosition and
     * restoreListPosition), not into the instance-state Bundle.
     */
    private static final String BUNDLE_SAVE_PLAYLIST_STATE = "playerState";
    private static final String BUNDLE_SAVE_PLAYLIST_TRACK = "currentTrack";
    private static final String BUNDLE_SAVE_LIST_INDEX = "listIndex";
    /**
     * Keys for shuffle and repeat modes, kept in the shared preferences file named by PREF_NAME.
     * getShuffleMode and getRepeatMode read these before anything else.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the file the playlist manager loads, saves and expands into; every manager Intent
     * built here passes it.
     */
    public static final String PLAYLIST_FILENAME = "Audio557761_playlist.json";
    private static final String PREF_NAME = "com.lantavel.shakira.AudioActivity";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames' default, and the
     * share actions use it as the last-resort text.
     */
    int stationId = -1;

    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they survive recreation through the instance-state Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the progress once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist has to be expanded through the manager service.
     */
    private boolean needRefreshAction;

    /**
     * Result of Playlist.isExpandable on the track resource arrays. It selects the manager-service
     * path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it to the no_track string before replacing it.
     */
    private String statusText;
    /**
     * Track whose details are being fetched for the info dialog. onPrepareDialog uses it to start
     * the fetch, and showTrackInfo, a dialog cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;

    /**
     * Background metadata task for the info dialog, kept so that a dialog cancel or onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's url by isDifferentFromLastBad: a match skips the network fetch
     * and shows the dialog with empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to choose a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;

    // UI stuff
	protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept. Otherwise it is null, and
	 * start/stopRefreshProgress do nothing to the menu.
	 */
	private MenuItem refreshMenuItem;

	// actual audio
	private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection callback arrives. bindRequested stops
     * onStart from calling bindService again while a bind is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;


    /**
     * Set when the cache service connects. The context menu actions fall back to starting the
     * service with an Intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

	/**
	 * Receivers are created and registered in onStart, then unregistered and set to null in
	 * onStop. The null checks keep a receiver from being registered twice.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Dialog view inflated once in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so that index and state changes are shared.
     */
    private Playlist playlist;
	private AudioCacheApi pendingCacheTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

	/**
	 * When true, the next onServiceConnected or refreshList plays track 0. onCreate sets it to
	 * false, and it is cleared once acted on.
	 */
	private boolean refreshPending;

    /**
     * Visibility the blinker applies on its next run; flipped every run.
     */
    private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run there.
	 * showTrackInfo and the metadata error paths use it to reach the dialog code from task
	 * callbacks.
	 */
	private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single reused Toast; see showToast.
	 */
	private Toast toast = null;

	/**
	 * Starting values only. applyThemeColors, called at the end of onCreate and again from
	 * onToolbarSwatchReady, replaces them with theme colours.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Cached lookups of the play and pause buttons, filled lazily by updatePlayPauseButtons and
	 * onCreate.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound request waiting on a permission step: the request code (ringtone, notification or
	 * alarm) and the list index. -1 means nothing is pending. Every dialog outcome and permission
	 * result sets them back to -1.
	 */
	private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;


	/**
	 * Turns a SOUND_TYPE_* value into its user-facing label for toasts. Any other value, such as
	 * 3, throws IllegalArgumentException, so callers must pass only the three constants.
	 */
	private String getSoundTypeLabel(int type) {
        int labelId;
        switch (type) {
            case SOUND_TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case SOUND_TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case SOUND_TYPE_ALARM: labelId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelId);
    }

    /**
     * Title string reported to the base class; also called and discarded after some user actions.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557761_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible, so repeated runs
            // from the Blinker make it blink. The null check covers runs before the view has been
            // looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Polls the service once a second to move the seek bar and the current-time label. It re-posts
     * itself on the seek bar only while the service reports isPlaying, so the loop ends by itself
     * on pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String current;
                    // -1 means the service has no position yet; the label then shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                        setCurrentTimeText(current);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs when bindService succeeds. It stores the service, refreshes the controls, reconciles
     * the activity's and the service's playlists, and then handles any pending auto-play or
     * refresh request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder binder) {
            // The binder exposes the service through serviceReference. The result may be null,
            // which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // If our playlist is loaded but paused, the blinking current time shows the paused
            // state straight away.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists. If the service already plays a non-empty playlist that
            // isSameAs ours, the activity adopts the service's instance and the adapter shows it.
            // If the service has no tracks, ours is handed over with auto-start off. If the
            // service plays an unrelated playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch Intent takes priority over a pending refresh. Each
                // is consumed once, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons are set from the stored modes, which may differ from what the service playlist
            // carried.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK, or -1 for none. onServiceConnected or refreshList
     * plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On each connection it points the cache at the shared file, merges this activity's separate
     * cache file into it, and starts a CacheSyncTask to bring row states in line with the files on
     * disk and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
	        public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio557761_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio557761.this;
            cacheSyncTask.execute();
        }

        @Override
	        public void onServiceDisconnected(ComponentName arg0) {
	            cacheBound = false;
				// The cache reference itself is kept; only the bound flag and the pending task are
				// dropped.
				pendingCacheTask = null;
        }
	};
    /**
     * Switches for the context menu entries and the share action; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareMenuEnabled = true;


    private boolean shareActionEnabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Receives the result broadcasts of SetRingtoneService; onStart registers it for these two
     * actions only.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a finished load or expand replaces the playlist,
     * a failed load starts an expand, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean playlistWasPlaying;
            // playlistWasPlaying must be computed before the playlist is replaced, because
            // isSameAs compares against the old list. It is also true when the service has no
            // playlist at all.
            if ("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read first, from preferences, and copied onto the loaded playlist,
                // so the file's stored modes never override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio557761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service gets the new version first, then the list and
                    // icons are redrawn, and finally the merged playlist is written back through
                    // the manager.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // Hands the new instance to the service again, because syncServicePlaylist
                    // returns early without doing so when the service holds an unrelated playlist.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // that ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio557761_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf, so a name that is not an enum
                // constant throws IllegalArgumentException. Only ERROR_EXPANDING has visible
                // handling.
                String statusString = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Gives the service a new version of its playlist while keeping the track it is playing. If
     * the service holds a playlist that differs from ours and is not the same one as newPlaylist,
     * it returns without changes. Otherwise it finds the playing track in newPlaylist, copies the
     * player state, and installs newPlaylist in the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // The index work is done only when the service's playlist differs from the
                // activity's playlist. When they are equal, only the player state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // same basic playlist, just different version
                    // tag the current track in the newPlaylist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted while its item still matches the
                    // service's current item. Otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by url. Example: the index is -1 and
                    // the player holds url U, which sits at position 5 in newPlaylist, so
                    // currentTrack becomes 5.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // no track was playing or no longer in list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else currentTrack = -1;
                    }
                    // An index of -1 or one outside newPlaylist leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state travels with the new playlist, so row indicators
                // keep showing Playing or Paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME. maxAgeMillis is passed through for the
     * manager to judge the saved file by. The result comes back asynchronously as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // load the track list
        final Intent loadIntent = new Intent("com.lantavel.shakira.Audio557761.PlaylistManager.action.LOAD", null, this, Audio557761_PlaylistManager.class);
        loadIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

	// BroadcastReceiver for handling broadcasts from AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives AudioService broadcasts and applies them to the seek bar, time labels,
		 * play/pause buttons and title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            // Broadcasts about any other playlist the service may be playing are ignored, so this
            // screen only reflects its own tracks.
            if (! Audio557761.this.isCurrentPlaylistPlaying()) return;
            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf, so a missing or unknown STATE extra
                // throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A track is starting: the title shows the service's text, the pause button
					// appears, the time stops blinking, and the position resets to 0:00.
					case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

						break;
					case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
						break;
					// Paused keeps the play button visible and blinks the current time until
					// playback resumes.
					case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
						break;
					// The seek bar is looked up again because onStop sets it to null. The title is
					// cleared unless it already reads no_track.
					case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
                    default:
                        break;
				}
                // Redraws every row so per-track playing or paused indicators follow the new
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in milliseconds from the service and is both the seek bar
                    // progress and the label source.
                    final int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the player is
                // stopped blanks the title, unless the title already reads no_track. Example:
                // title "Song A", player Stopped, new text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves the title as it
                // is.
                final String errorMessage = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
        }
    }

    /**
     * Looks the view up on first use and again after onStop, and silently skips the update when
     * the layout has no such view.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Last step of setting a sound, called once the permissions are settled. It checks, in order,
     * that external storage is mounted, a playlist exists, the index gives an item, the item is
     * not a live stream, and, for ringtones, that the device has telephony. Each failure shows its
     * own toast; success hands the item, folder and type to SetRingtoneService.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem trackItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                trackItem = playlist.getItem(trackIndex);
            }
            if (trackItem != null) {
                if (! trackItem.type.isLiveStream()) {
                    if (! hasTelephony() && type == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * returns false, for example on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, then stores it.
     * Because getRepeatMode reads the stored preference first, this commit is what later reads
     * return. A null or empty toast string shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the icon
     * and stores the mode. Choosing SHUFFLE reorders the local list right away. Choosing
     * SEQUENTIAL here only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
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
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a list already matching the local
                // order is not shuffled a second time.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }

    }

    /**
     * SEQUENTIAL shows the plain icon in the accent colour. SHUFFLE keeps the current drawable and
     * tints it with the primary colour to mark it as active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The base class calls this once toolbar colours are known. -1 means no swatch colour, so the
     * controls bar background is left as it is. The adjusted body colour then retints all the
     * controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int adjustedToolbarBodyColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout c = (LinearLayout) findViewById(R.id.music_controls);
            if (c != null) {
                c.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(adjustedToolbarBodyColor);
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved with the instance state
     * even when no title view exists.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Selects and plays a track. The index is a position in the adapter and becomes the playlist's
     * current index. Nothing is sent unless the adapter gives an item for it and the service is
     * connected. The service gets this playlist with auto-start off and then a play Intent
     * carrying the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // forget the old title view so it is looked up again
                trackTitleView = null;

                // trackTitleView has just been dropped so the next setTrackTitle looks it up
                // again. If the connection was lost, rebinding with the play Intent makes
                // onServiceConnected redraw the controls; otherwise they are redrawn now.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. playing is forced to false when the service is not
     * on this playlist, so another screen's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        // look up the ImageButtons again if they are not known yet
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cached title view, set to null in onStop and playTrackAt so it is looked up again.
     */
    private TextView trackTitleView;

    /**
     * Static entry points that act on the given instance. The clearing helpers return the value
     * they stored: 0 for the scroll offset and null for the pending item and the task.
     */
    static void showTrackInfo(Audio557761 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScroll(Audio557761 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio557761 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio557761 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Puts fetched metadata into the info dialog. The task and pending-item fields are cleared at
     * once on the calling thread, while the dialog work is posted to handler. The parameter
     * pendingTrackItem shadows the field just cleared, so the runnable still has the item.
     */
    private void showTrackInfo(final AudioItem pendingTrackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not only dismissed, so the next info request
                // builds a new one and onPrepareDialog starts a new fetch.
                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                String trackTitle, trackShoutcast, trackAlbum, trackArtist, trackYear;
                trackAlbum = trackArtist = trackYear = "";
                // metadata is compared by reference with TrackMetadata.empty(). A non-empty song
                // title goes below the track title after a blank line, for example "Radio X",
                // blank line, "Now Song". The second text block lists server status (online when
                // status is non-zero), current and unique listeners, peak, maximum and bitrate,
                // one per line.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String sep = System.getProperty("line.separator");
                    trackTitle = metadata.getSongTitle().length() > 0 ? pendingTrackItem.title + sep + sep + metadata.getSongTitle() : pendingTrackItem.title;
                    trackShoutcast = new StringBuilder()
                            .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(sep)
                            .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                            .toString();
                } else {
                    trackTitle = pendingTrackItem.title;
                    trackShoutcast = "";
                }
                // Artist, album and year stay empty on this path, so onPrepareDialog hides their
                // rows. The scroll offset starts at the top for each new dialog.
                trackInfoTitle = trackTitle;
                trackInfoShoutcast = trackShoutcast;
                trackInfoArtist = trackArtist;
                trackInfoAlbum = trackAlbum;
                trackInfoYear = trackYear;
                trackInfoDescription = pendingTrackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_ID_TRACK_INFO);
                isDifferentFromLastBad(pendingTrackItem.url);
            }
        });
    }

    /**
     * False for a null url or one equal to lastBadHtml; true for any other url.
     */
    private boolean isDifferentFromLastBad(final String currentFilename) {
        return currentFilename != null && ! currentFilename.equals(lastBadHtml);
    }

    /**
     * True only with a connected cache service, a non-empty name, and a file at the path the cache
     * service reports.
     */
    private boolean isCachedFilePresent(String localFile) {
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getFilePath(localFile)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the controls, the list and the playlist. The playlist is either built here from
     * resources or requested from the manager service, whose broadcasts playlistReceiver handles
     * after onStart registers it. Saved state is restored before the playlist decision, because
     * showingTrackInfo and a pending track item change the maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557761_activity_title);

        // get references to buttons in the music_controls.xml view stub
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout. NO_ID keeps the id declared in that
        // layout instead of giving the inflated view a new one, which matters because later
        // lookups search for R.id.music_controls.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to this activity's onClick, which tells them apart by view
        // id.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton loopButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (loopButton != null) {
            loopButton.setOnClickListener(this);
        }

        // The layout must contain the RecyclerView: it is used without a null check here and in
        // playTrackAt and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultStationId(this);
        }

        // restoredSci records that an info fetch was in progress. The restored progress dialog
        // then runs onPrepareDialog again, which starts a new fetch for pendingTrackItem.
        boolean restoredSci = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoredSci = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // listen for requests to auto-play a track
        final Intent intent = getIntent();
        // An auto-play index from the launch Intent is stored here and played once the service is
        // connected.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file (maximum
        // age 0 while track info is involved, otherwise one day), and a fixed playlist is built
        // from the resource arrays right away. When the manager is busy, nothing new is started;
        // the result arrives as a broadcast, and only the expanding case shows progress.
        if (! Audio557761_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557761_track_types, R.array.Audio557761_track_files);
            if (playlistExpandable) {
                // playlist runs in a service, so it needs to be loaded
                needRefreshAction = true;

                // Example: with the info dialog open during a rotation, loadPlaylist(0) is called;
                // otherwise loadPlaylist(DateUtils.DAY_IN_MILLIS).
                loadPlaylist(showingTrackInfo || restoredSci ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio557761/playlist_9";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio557761_track_files, R.array.Audio557761_track_titles, R.array.Audio557761_track_descriptions, R.array.Audio557761_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The expandable flags are computed only on a first launch; after recreation the
            // values restored from the Bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio557761_track_types, R.array.Audio557761_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio557761_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks for colours from the toolbar theme until onToolbarSwatchReady provides real
        // ones.
        applyThemeColors(-1);
	}

    /**
     * Tints the playback controls. -1 means read the primary colour from the toolbar theme; if the
     * theme attribute resolves to 0, the stored primary colour is kept. The accent starts equal to
     * the primary and is replaced by the theme's secondary colour when a toolbar theme exists. The
     * parameter shadows the field, so this.primaryColor is the stored value.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                Context a = ThemeUtils.createThemedContext(this, toolbar_theme);
                primaryColor = ThemeUtils.getPrimaryColor(a);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The shuffle and repeat indicators use the accent colour; the rest of the controls and
        // labels use the primary colour.
        accentColor = this.primaryColor;
        int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            Context a = ThemeUtils.createThemedContext(this, toolbar_theme);
            this.accentColor = ThemeUtils.getSecondaryColor(a, this.primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

    }

    /**
     * Builds the managed dialogs. The info view is inflated once and kept in trackInfoView for
     * onPrepareDialog. Closing the dialog with OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                        })
                        .create();
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Indeterminate progress shown while metadata loads. Cancelling it cancels the
                // task, drops the pending item and removes the dialog so a later request builds a
                // new one.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For the info dialog it
     * fills the rows. For the progress dialog it starts the fetch that will eventually call
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;
        View heading, separator;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, separator line and text only when its text is non-empty, and hides all
                // three otherwise. A missing title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    v = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        tv = (TextView) v;
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    v = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        tv = (TextView) v;
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    v = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        tv = (TextView) v;
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        tv = (TextView) v;
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // With no description, break skips the scroll restore; with a description but
                    // no text view, return does the same.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                        } else return;
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        break;
                    }
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the saved offset is applied after the dialog content has been laid
                    // out; at this point the scroll range may not exist yet.
                    if (scrollView != null) scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Three fetch paths. A live stream goes to MetadataFetchTask on its url, unless
                // that url matches lastBadHtml, in which case the dialog opens with empty
                // metadata. An asset goes to AssetMetadataTask with a file descriptor. Any other
                // item goes to AudioMetadataTask on its url. A null pending item posts the error
                // runnable.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            Audio557761LoadCallback resultListener = new Audio557761LoadCallback(this, trackItem);

                            MetadataFetchTask task = new MetadataFetchTask(resultListener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Audio557761TrackInfoCallback resultListener = new Audio557761TrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(resultListener);

                            trackInfoTask = task;

                            try {
                                // The playlist folder, when non-empty, prefixes the asset path.
                                // Example: folder "audio" and url "a.mp3" give "audio/a.mp3"; an
                                // empty folder leaves "a.mp3".
                                String filename = trackItem.url;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && ! "".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) handler.post(new Audio557761ShowTrackInfoRunnable(this, trackItem));
                            }
                        } else {
                            AudioMetadataTask task = new AudioMetadataTask(resultListener);
                            trackInfoTask = task;

                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio557761TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Share is forced into the toolbar with its icon. The refresh item survives only when
     * needRefreshAction is set, and any progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);

        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback does not run against a destroyed activity, and
     * drops the service and pending item references.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, readable by every instance of
     * this activity. It is separate from getPreferences, which saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            // Repeat choices are ignored while there is no playlist; the item is then not consumed
            // and goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList's
                // restoreListPosition puts the list back in the same place when the expanded
                // playlist arrives.
                saveListPosition();
                consumed = true;
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text (unless it is no_track)
                // followed by the url of a remote item; otherwise the playlist's current item via
                // buildNowPlayingText; otherwise the station name. Example: text "Song A" and
                // remote url U give listening_to("Song A") followed by " U".
                String listeningTo;
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                        listeningToText += listeningTo;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) listeningToText += " ";
                        listeningToText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                    listeningToText += listeningTo;
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; OFF and any unlisted mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops the blinker and forces the current time visible, so the label is never left hidden
     * halfway through a blink.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Redraws the playback controls from the service's state. The seek bar is looked up on every
     * call because onStop sets it to null. When the service plays this playlist, the bar is
     * enabled and sized to the track, the times and title are filled, the poll loop starts if
     * playing, and user drags seek. Otherwise every control resets to its idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no title yet or it
                    // reads no_track, so error messages and stream titles set by broadcasts are
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTimeText(current);

                    // -1 from getDuration shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    String total;
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    setTotalTimeText(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call. A user drag always updates the time
                // label, but seeks only when the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, in any playback state, paused
     * and stopped included; false without a service or playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * When coming back to a stopped activity with an expandable playlist, the ad is refreshed and
     * the playlist fetched again: EXPANDED triggers a new expand, SAVED reloads from file with a
     * one-day maximum age, and other states wait for broadcasts.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio557761_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	@Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and playlist state are saved on every pause, so restoreListPosition can
     * return to them.
     */
    @Override
    public void onPause() {
	    super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Stores the first completely visible row (-1, meaning none fully visible, becomes 0). When a
     * playlist exists it also stores the player state name and the current index; playerState must
     * not be null here.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(BUNDLE_SAVE_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(BUNDLE_SAVE_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(BUNDLE_SAVE_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to the top when nothing was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(BUNDLE_SAVE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog view only while it is showing; otherwise the
     * last stored trackInfoScrollY is not written, and onCreate falls back to 0.
     */
    @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
            if (pendingTrackItem != null) {
                outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
            }
            outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
            outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
            if (showingTrackInfo && trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
            outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
            outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
            outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
            outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
            outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
            outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
            outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
            outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
            outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
            outState.putString(BUNDLE_STATUS_TEXT, statusText);
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start rereads the player type preference, binds AudioService unless a bind is
        // already done or pending, binds the cache service (paired with the unbind in onStop),
        // registers the three receivers and redraws the controls.
        playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && ! bindRequested) {
			// bindRequested is set before bindService so a second onStart before the callback does
			// not bind twice.
			bindRequested = true;
            Intent playIntent = new Intent("com.lantavel.shakira.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.shakira.Audio557761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }


    /**
     * One Toast is reused, so quickly toggling shuffle or repeat replaces the message instead of
     * queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * From Android M on, writing system settings needs the user's special grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the sync task, unbinds the cache service (always bound in onStart), unbinds the
     * player only if it connected, unregisters the receivers and forgets cached views, so onStart
     * rebuilds all of them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio557761_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind
        unbindService(cacheServiceConnection);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the shared "listening to" text for an item. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)", and a remote item gets " " plus its url appended.
     * Without a title the url alone is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String itemTitle = item.title;
            final boolean titleIsNonEmpty = itemTitle != null && itemTitle.length() > 0;
            if (titleIsNonEmpty) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistIsNonEmpty = artist != null && artist.length() > 0;
                boolean albumIsNonEmpty = album != null && album.length() > 0;
                boolean yearIsNonEmpty = year != null && year.length() > 0;

                // add album etc. information if it's available
                if (artistIsNonEmpty || albumIsNonEmpty || yearIsNonEmpty) {
                    itemTitle += " (";
                    if (artistIsNonEmpty) {
                        itemTitle += artist;
                        if (albumIsNonEmpty) {
                            itemTitle += ", " + album;
                        }
                        if (yearIsNonEmpty) {
                            itemTitle += ", " + year;
                        }
                    } else if (albumIsNonEmpty) {
                        itemTitle += album;
                        if (yearIsNonEmpty) {
                            itemTitle += ", " + year;
                        }
                    } else if (yearIsNonEmpty) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                if (item.isRemote()) {

                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
                s = itemTitle;
            } else {
                String itemFile = item.url;
                boolean fileIsNonEmpty = itemFile != null && itemFile.length() > 0;
                if (fileIsNonEmpty) {
                    s = item.url;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * First permission step when system settings cannot be written yet. The request is remembered,
     * and the user is asked to confirm. OK opens the system write-settings screen for this app's
     * package, whose result comes back to onActivityResult. Any other outcome clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.shakira"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Second permission step, for external storage. When permission is missing, the request goes
     * to the system with permissionType as its request code, after a confirmation dialog if a
     * rationale should be shown; onRequestPermissionsResult then finishes it. When already
     * granted, the request code is mapped to its sound type and applied right away.
     */
    private void setSoundWithPermission(final int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // On the rationale path the request code comes from pendingPermissionType, which this
            // method has just set to permissionType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, the permission is requested.

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio557761.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
            // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            switch (permissionType) {
                case REQUEST_CODE_WRITE_RINGTONE:
                    setSoundForTrack(trackIndex, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
                    setSoundForTrack(trackIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_ALARM_SOUND:
                    setSoundForTrack(trackIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener handles both buttons and tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Finishes a sound request after the storage prompt, using the index saved before the prompt.
     * An empty result array, as when the prompt is interrupted, or a denial does nothing. The
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist must be placed in the manager's static slot before the service starts, because
     * the SAVE action carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.lantavel.shakira.Audio557761.PlaylistManager.action.SAVE", null, this, Audio557761_PlaylistManager.class);
        saveIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio557761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, id and current modes,
     * then asks it to fill that playlist from the four resource arrays and save it to
     * PLAYLIST_FILENAME. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The
     * application context is used so the Intent does not hold this activity.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.lantavel.shakira.Audio557761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557761_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio557761/playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio557761_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557761_track_files);
        expandIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557761_track_titles);
        expandIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557761_track_descriptions);
        expandIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557761_track_types);
        expandIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * If the refresh item does not exist yet, the request is remembered so onCreateOptionsMenu can
     * start the progress later.
     */
    private void startRefreshProgress() {
        boolean success = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            success = true;
        }

        startProgressWhenReady = ! success;
    }

    /**
     * Clears the remembered request as well, so a menu created later does not start progress that
     * has already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new list,
     * then the scroll position is restored. With a connected service it also handles a pending
     * auto-play index or refresh.
     */
    private void refreshList() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557761));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        boolean playlistWasPlaying;
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            playlistWasPlaying = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so playback starts if the service is stopped, or if it is
            // paused on a different playlist. Example: paused on this same playlist means no
            // restart; stopped means play.
            if (audioService.isStopped() || audioService.isPaused() && ! playlistWasPlaying) {
                playTrackAt(autoPlayTrack);
            }
            // The auto-play index is consumed even when playback was not started, so it is never
            // replayed later.
            autoPlayTrack = -1;
        } else if (refreshPending) {
            playlistWasPlaying = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && ! playlistWasPlaying) {
                playTrackAt(0);
            }
        } else return;
        refreshPending = false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Dispatches control buttons by view id. Play hands this playlist to the service and plays its
     * current index (0 without a playlist). Pause and stop go straight to the service. Previous
     * and next move the service when it plays this playlist, and otherwise only move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {

                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF. Each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The stored preference wins. Because loadRepeatPref falls back to OFF when the key is
     * missing, the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored name is parsed with valueOf, so a name that is not an enum constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        return prefs == null ? null : Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        return prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the primary
     * colour and OFF with the accent. The closing SRC_IN filter replaces the theme colour filter
     * set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        int color;
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, it moves on to the storage permission step; otherwise the request is dropped. The
     * result is always passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or missing storage counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Negative positions, such as a row tapped while its position is unknown, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id carries the action and its item id carries the list index, which
     * onContextItemSelected relies on. The ringtone entry appears only on devices with telephony.
     * The download and cache entries appear only for downloadable items that are not live streams.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            // set menu items for this item only
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ID_TRACK_INFO, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(REQUEST_CODE_WRITE_RINGTONE, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(REQUEST_CODE_WRITE_ALARM_SOUND, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_ID_SHARE_TRACK, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, listIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, listIndex, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, listIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * The item id is the list index from onCreateItemContextMenu. Sound entries first check
     * whether system settings can be written, then go through the storage permission, and end in
     * setSoundForTrack. An id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            int parent = item.getGroupId();
            switch(parent) {
                case REQUEST_CODE_WRITE_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_WRITE_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, id);
                        }
                    }
                    break;
                case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case REQUEST_CODE_WRITE_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_WRITE_ALARM_SOUND, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Shares one track's text from buildNowPlayingText, with the station name as
                // fallback.
                case CONTEXT_ID_SHARE_TRACK:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                String listeningToText = buildNowPlayingText(trackItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            // Setting the pending item before showDialog matters: onPrepareDialog
                            // for the progress dialog reads it to start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_ID_TRACK_PODCAST_LIST_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Builds a PLAY Intent for this track and playlist for the cache
                            // service to fire once the download finishes. It carries a
                            // PendingIntent that reloads the playlist. Both PendingIntents get
                            // fresh request codes from IdGenerator, so separate downloads do not
                            // share one PendingIntent.
                            final int autoPlayRequest = IdGenerator.nextId();
                            Playlist autoPlayPlaylist = this.playlist;
                            String autoPlayTitle = item2.title;
                            Intent autoPlayIntent = new Intent("com.lantavel.shakira.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null) {
                                autoPlayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX", Audio557761_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && ! autoPlayTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.lantavel.shakira.extra.TITLE", autoPlayTitle);
                            }

                            Intent loadIntent1 = Audio557761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent1, 0);

                            autoPlayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequest, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD Intent with the same url and auto-play
                                // PendingIntent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.url, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", item2.url);
                                    dlIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(dlIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playback: the bound service downloads directly, otherwise a
                // DOWNLOAD Intent with AUTOPLAY false is sent.
                case CONTEXT_ID_TRACK_PODCAST_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url);
                            } else {
                                Intent dlIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", item2.url);
                                dlIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_ID_CANCEL_TRACK_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice has no
                    // effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                // Removes the cached copy through the bound service, or through a DELETE Intent
                // when unbound.
                case CONTEXT_ID_DELETE_TRACK_FILE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.url);
                            } else {
                                Intent deleteIntent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", item2.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_ID_PLAY_CURRENT_TRACK:
                case CONTEXT_ID_STREAM_TRACK:
                    playTrackAt(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop reach the service only when this row is the current track of the
                // playlist the service is playing.
                case CONTEXT_ID_PAUSE_TRACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_ID_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinds: when this row is the service's current track, it seeks to 0 and resets
                // the cached size. For any other row only the cached size is reset, which needs
                // the cache service. Rows redraw only when something changed.
                case CONTEXT_ID_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // brings the cache states of the playlist tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection before execute. doInBackground reads this activity's
         * playlist and both services from the background thread.
         */
        Audio557761 activity;

        /**
         * Reconciles each playlist row's cache entry with the files on disk and the player,
         * stopping early when cancelled. With a player it also starts queued downloads and sets
         * the current track's state. Without one it only fixes the saved and downloaded flags. It
         * returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the areSame comparisons below.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fileName = trackItem.url;
                            boolean isCurrent = AudioItem.areSame(trackItem, currentItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // Saved entries whose file is gone, or whose cache is disabled,
                                // lose the saved flag. DOWNLOADED entries that are not yet saved
                                // become saved when the file exists and go back to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem read before the updates above, so
                                // the rules below see the earlier state.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream. A PLAYING
                                // or STREAMING mark on any row other than the service's current
                                // track of this playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state skips the
                            // row and leaves its entry as it is.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(fileName, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the saved and downloaded rules apply; rows that need
                    // no change are skipped with continue, so changed is set only by real updates.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fileName = trackItem.url;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.saved) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread: rows are redrawn only when the task finished uncancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
