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
 * Receives its own button clicks, and from the playlist adapter it receives row taps through
 * onItemClick and context-menu building through onCreateItemContextMenu, so the adapter is always
 * constructed with this activity passed for both listener roles.
 */
public class Audio557755 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog; the progress dialog id is the one whose preparation starts
     * the metadata fetch, and the info dialog id shows the fetched result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog starts metadata loading for pendingTrackInfoItem in onPrepareDialog, so
     * that field must be set before showDialog is called with this id.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Under this key the pending AudioItem is stored as a parcelable; when it comes back non-null
     * in onCreate, the playlist load is started with a max age of zero instead of one day.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Given to each PlaylistExpander as its name, both when building the list from resources and
     * when seeding an expansion.
     */
    private static final String PLAYLIST_FILE_ASSET = "Audio557755/playlist_8";
    /**
     * Local file name passed to the playlist manager for every load, save and expand request, so
     * all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILE_LOCAL = "Audio557755_playlist.json";
    /**
     * Preference file that holds the saved repeat and shuffle modes; the list scroll position is
     * kept apart, in the activity's own getPreferences file.
     */
    private static final String PREFERENCES_FILE_NAME = "com.lantavel.shakira."
            + "AudioActivity";

    /**
     * Passed to the navigation helper when deciding whether the parent screen can be reached.
     */
    private static final String MODE_SETTINGS = "material";

    /**
     * Lowercases the fixed word and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Track to play automatically after loading the track list
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    // Whether the activity was launched from a notification
    private static final String EXTRA_AUTOPLAY = "fromNotification";

    static private boolean isFirstRun = true;

    /**
     * Static, so a single helper is shared by every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper navigationHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Context-menu group ids name the action, while each menu item's id carries the track
     * position; onContextItemSelected dispatches on the group and reads the position back from the
     * item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_WHEN_DOWNLOADED = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_NOW = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_NOW = 17;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE_NOW = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

    // Per-screen request code
    private static final int SET_RINGTONE_REQUEST_RINGTONE = 1;
    /**
     * Request codes used both for permission requests and as the pending action;
     * onRequestPermissionsResult and ensureStoragePermissionThenSet map 1, 2 and 3 to
     * RingtoneManager ringtone, notification and alarm types.
     */
    private static final int SET_RINGTONE_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int SET_RINGTONE_REQUEST_ALARM_SOUND = 3;

    // Write settings activity request code
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * View references are looked up lazily and cached; onStop nulls the seek bar and title view so
     * they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only when the toolbar swatch supplies a colour other than -1, and applied as the
     * background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * The playlist shown by this screen; it may be replaced by the service's own instance on
     * connect, or by the manager's result on load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Station id used for the fallback "listening to" share text; -1 until onCreate fills in the
     * default station id.
     */
    int sourceId = -1;

    // Info about a pending set-as ringtone command
    private int pendingRequestCode = -1;
    /**
     * Track position waiting on a permission answer, kept together with pendingRequestCode; -1 in
     * both means nothing is waiting, and every outcome path resets both.
     */
    private int pendingPosition = -1;

    // Scroll position of the track info dialog
    int trackInfoScrollY;

    /**
     * Text shown in the info dialog; showTrackInfo fills these, onPrepareDialog reads them, and
     * they survive recreation through the bundle so the data need not be fetched again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be non-null when the progress dialog is prepared,
     * and it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL stored as a failed metadata source; hasNewBadHtml compares a live-stream URL
     * against it, and volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog and searched by id in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Background task that reconciles cache entries with files on disk; started on each cache
     * service connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Mirror of the text last written to the title view; other code compares it with the no_track
     * string to tell whether a real title or message is showing.
     */
    private String statusText;
    /**
     * True when the track list comes from the playlist manager rather than being built directly;
     * it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connect or track-list refresh plays the first track and then
     * clears the flag.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;

    /**
     * Track index from the launching intent, or -1 for none; it is consumed once by whichever of
     * the service connect or the track-list refresh handles it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps the refresh item, which is needed only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner start that was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created; it is also saved across
     * recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;

    /**
     * Reread from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for controls in the on state; applyThemeColors replaces it from the theme or from the
     * toolbar text colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when off; derived from activeColor through the theme's secondary
     * colour.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Bound playback service, null until onServiceConnected and again after onDestroy, so every
     * use is guarded by a null check or by isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect; serviceBindingPending is set when bindService is called, so
     * onStart does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;

    /**
     * Every receiver in this screen is registered with this in-process broadcast manager, so it
     * only gets broadcasts sent inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags decide which set-as and share entries the context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Registered in onStart only when null, and unregistered and nulled in onStop, so there is at
     * most one registration at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Turns playback service broadcasts into UI changes: the state decides which of play or pause
     * is visible, the blinking and the title, while the position and text events update the seek
     * bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are dropped unless the service holds this screen's playlist, so playback
            // started from another playlist does not change these controls.
            if (! isCurrentPlaylistPlaying()) {
                return;
            }
            // Handle broadcast information from the service
            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                // valueOf needs a valid enum name in the state extra; a missing or unknown name
                // throws instead of reaching the default branch.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // refreshPlayerUi rereads duration and position and starts the
                        // once-a-second progress updater, and stopping the blink keeps the elapsed
                        // time steady while playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset to zero.
                        if (seekBar == null) {
                            seekBar =  findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        // The title is blanked only when it is not already the no_track text, so a
                        // "no track" message stays on screen after a stop.
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the elapsed time blinks, and any other state stops the
                        // blink through startCurrentTimeBlink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the next track's text at once and shows the pause
                        // button, even before the audio has started.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    default:
                        // don't care
                        break;
                }
                // Update playlist
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the whole list so each row's play state indicator
                // matches the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while a seek bar reference is held; after onStop
                // nulls it they are ignored until refreshPlayerUi finds the view again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; when the service is stopped and a real
                // title is showing, the new text is replaced by an empty string so stale titles
                // are not shown after a stop.
                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(
                                getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
                // Error messages go into the title slot, so statusText then holds the error until
                // the next title update.
                String error = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }
    /**
     * Bound cache service, null until its connection arrives; menu actions fall back to service
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheHelper;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
     * keeps the user's repeat and shuffle modes, and is pushed to the playback service when that
     * service is not playing some other list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Becomes true when no service is bound or the service already holds a different
            // playlist; only when it stays false is the service handed the new list, which also
            // keeps the audioService calls below from running on null.
            boolean differentService = false;
            // A load replaces the list, saves it straight back to the local file with the current
            // modes, and then refreshes the player controls and the blinking.
            if ("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSameAs(playlist))) {
                    differentService = true;
                }
                // Note - the loaded playlist does not have repeat or shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes its result through a static holder, so a null here means
                // nothing came back and the current list is kept.
                Playlist newPlaylist = Audio557755_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The modes were read before the swap because the loaded playlist carries
                    // none, so the values come from the saved preferences or from the list being
                    // replaced.
                    playlist = newPlaylist;
                    // Set current repeat mode and shuffle mode
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the list back stores it with the repeat and shuffle modes just
                    // applied to it.
                    savePlaylistToFile();
                    // Update playing track if necessary
                    if (!differentService) {
                        // Reached only with a bound service that already holds this playlist or an
                        // empty one, where the new instance replaces the service's copy and its
                        // track index is reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerUi();
                    // Blink while paused
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Restarts the paused-time blink, which the refresh above may have
                        // stopped.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expansion is handled like a load, but it does not save the list here, because
                // the expand request already asks the manager to save afterwards.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSameAs(playlist))) {
                    differentService = true;
                }
                // Note - the loaded playlist does not have repeat or shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio557755_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set current repeat mode and shuffle mode
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Update playing track if necessary
                    if (!differentService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expansion does
                // not leave it running.
                stopRefreshSpinner();
            }
            else if ("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't care
            }
            else if ("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs a valid status name; only an expansion error stops the spinner,
                // and other error statuses are ignored here.
                String statusName = intent.getStringExtra(
                        "com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (statusName != null) {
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

    // Periodically update the current position
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Runs on the UI thread because it is posted through the seek bar; each run shows the service
     * position and posts itself again only while the service is playing, so it stops on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and then the elapsed text
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reschedule an update
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Compares each playlist item's cache entry with the files on disk and with the live playback
     * state, fixing saved, downloaded and playing flags and starting queued downloads; it returns
     * whether any entry changed, and owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio557755 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Both the playlist and the cache service are needed; without either nothing is
            // checked and false is returned.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // When caching is disabled every saved file counts as missing, so all saved and
                // downloaded entries are reset.
                boolean cacheModeSaved = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Get the service state for the current playlist
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(
                            owner.audioService.getPlaylist());
                    // Get currently playing/paused item, if any, else empty
                    AudioItem serviceItem = (isPlaylistPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());
                    // Check each playlist item
                    int size = owner.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel issued in onStop
                    // ends the pass early.
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        // serviceItem is an empty item when the service plays another list, so no
                        // entry here counts as the current track in that case.
                        boolean isCurrentTrack = AudioItem.areSame(item, serviceItem);
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // An entry marked saved whose file is gone loses its saved flag.
                            if (cacheItem.saved) {
                                boolean fileExists = (cacheModeSaved &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists()));
                                if (!fileExists) {
                                    // File not cached (or cache deleted)
                                    owner.audioCacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry is marked saved when its file still exists,
                                // or reset to NONE when it is gone; either way the list is
                                // redrawn.
                                boolean fileExists = (cacheModeSaved &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists()));
                                if (fileExists) {
                                    // File still cached
                                    owner.audioCacheService.setItemSaved(uri, true);
                                }
                                else {
                                    // File not cached (or cache deleted)
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            // Queued entries are downloaded here only when auto-download is on and
                            // the item is downloadable and not a live stream.
                            if (autoDownload && (currentState == CacheItem.CacheState.QUEUED)) {
                                // Download queued items automatically
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.url);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING) ||
                                    (currentState == CacheItem.CacheState.STREAMING)) {
                                // If it is not the current playing item, clear playing state
                                if (!isPlaylistPlaying || !isCurrentTrack) {
                                    // A playing or streaming mark left on an entry that is not the
                                    // service's current track is reset to STOPPED.
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's entry is set from the live service: a playing stream
                        // becomes STREAMING, playing from a file becomes PLAYING, and paused
                        // becomes PAUSED.
                        if (isPlaylistPlaying && isCurrentTrack) {
                            // Update state of current track
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // No current service, just check whether the playlist files are cached
                    int size = owner.playlist.size();
                    // Without a bound playback service only the file checks run, and playing marks
                    // are not touched.
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.saved) {
                                boolean fileExists = (cacheModeSaved &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists()));
                                // A saved entry whose file still exists skips to the next item, so
                                // it does not count as a change.
                                if (!fileExists) {
                                    // File not cached (or cache deleted)
                                    owner.audioCacheService.setItemSaved(uri, false);
                                }
                                else {
                                    // File still cached
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (cacheModeSaved &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists()));
                                if (fileExists) {
                                    // File still cached
                                    owner.audioCacheService.setItemSaved(uri, true);
                                }
                                else {
                                    // File not cached (or cache deleted)
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                // Entries in any other state are left alone and do not count as a
                                // change.
                                continue;
                            }
                            // Reached only after a saved flag was cleared, or a downloaded entry
                            // was marked saved or reset.
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only when the pass finished, changed something, and the list
            // view exists.
            if (!isCancelled() && updated && (owner.recyclerView != null)) {
                // Update playlist
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Toggled on every blinker tick, so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being built, so its posts run on the main thread, and the
     * track-info steps that run from it may touch views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    // Blinks the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the elapsed-time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * When the service connects, it picks up the service, shows its state, and settles which
     * playlist both sides use before any pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; if that reference is already gone the
            // service stays null, and the null checks that follow skip playlist sync.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            //  Binding complete
            serviceBound = true;
            // Show the current state
            refreshPlayerUi();
            // Blink while paused
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Handle playlist sync
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service does not have a list yet, give it ours
                    audioService.setPlaylist(playlist);
                    // Playback does not start on its own after the handoff; only a pending
                    // autoplay below starts it.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // Service has a list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Replace our playlist with the service's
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
                // If pending autoplay, do it
                if (autoPlayTrack >= 0) {
                    // A notification launch plays its track now that the service exists, and the
                    // index is cleared so a later reconnect does not play it again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Set proper shuffle/repeat icons according to current modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service field keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Each cache service connect merges this screen's own cache file into the shared one and then
     * starts a fresh sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            //  Binding complete
            cacheServiceBound = true;
            // Merge and clean up shared cache files
            audioCacheService.setCurrentFilename("audio_cache.dat");
            // Entries from this screen's cache file are folded into the shared file named just
            // above, and the old file is deleted.
            audioCacheService.mergeAndDeleteCache("Audio557755_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's fields through owner, which must be set before
            // execute.
            cacheSyncTask.owner = Audio557755.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheHelper are cleared; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Package-level helpers let other classes reset this activity's track-info state; each one
     * writes the field and returns the value it stored.
     */
    static int resetTrackInfoScroll(Audio557755 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio557755 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio557755 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Passes the call to the private instance method, which clears the pending fetch and posts the
     * info dialog.
     */
    static void showTrackInfo(Audio557755 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the screen layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557755_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch colour, so the controls bar keeps its background; the text colour always
     * goes to applyThemeColors, where -1 likewise means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // Use toolbar color if we have one
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Update other theme colors
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // The navigation helper decides from the mode string whether up-navigation to the parent
        // is offered.
        return navigationHelper.isReachable(this, MODE_SETTINGS);
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent, and then either
     * starts a manager load or builds the playlist at once; binding to services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557755_activity_title);

        // Configure audio player control UI
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The stub is swapped for the music controls layout; an inflated id of -1 leaves the
        // inflated view with the id its own layout gives it.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);

            // Call inflate() to attach the inflated layout resource to the parent
            if (musicControlsStub.inflate() == null) {
                // If inflate failed, make it disappear
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only if the layout has it, so layouts without some controls still
        // work.
        if (playButton == null) {
            playButton =  findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =  findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =  findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =  findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =  findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =  findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required; its absence would fail here at setHasFixedSize.
        recyclerView =  findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station id is fetched only on the first call, while sourceId is still -1.
        if (sourceId == -1) {
            sourceId = StationNames.getDefaultStationId(this);
        }

        // Whether track info was being fetched when the state was saved
        boolean showTrackInfo = false;

        // Saved state restores the dialog flags, the fetched info text, the title text and the
        // refresh-action flags, so a rotation shows the same screen without fetching again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(
                    BUNDLE_KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    BUNDLE_KEY_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was under way; showTrackInfo here is a local flag
            // that changes the playlist load age below.
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            // Restore track info so we don't have to grab it again
            trackInfoTitle = savedInstanceState.getString(
                    BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restore the Song title, etc
            statusText = savedInstanceState.getString(
                    BUNDLE_KEY_STATUS_TEXT);
            // The restored title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // Restore the action state
            refreshSpinning = savedInstanceState.getBoolean(
                    BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check if launched from notification
        Intent intent = getIntent();
        // A notification launch gives the track index to autoplay; without the extra it stays -1.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(
                    EXTRA_AUTOPLAY, false);
        }
        // Cleared on every create, so only autoPlayTrack can start playback from a launch.
        pendingAutoPlay = false;

        // When the manager is idle, expandability is read from the resource arrays; when the
        // manager is busy, its coming broadcast will supply the playlist.
        if (!Audio557755_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio557755_track_types,
                    R.array.Audio557755_track_files);
            // For an expandable list, the stored file is loaded with a max age of 0 when an info
            // fetch or dialog was active, and one day otherwise; the result arrives as a
            // broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo ||
                        showTrackInfo ? 0L :
                        86400000L); // one day
            }
            else {
                // Load the playlist from our resources
                Playlist.PlaylistExpander expanderTemp = new Playlist.PlaylistExpander(
                        this);
                // A fixed list is built straight from the file, title, description and type arrays
                // and shown at once, with no manager round trip.
                expanderTemp.name = PLAYLIST_FILE_ASSET;
                Playlist.PlaylistExpander expander = expanderTemp
                    .addTracks(this, R.array.Audio557755_track_files,
                            R.array.Audio557755_track_titles,
                            R.array.Audio557755_track_descriptions,
                            R.array.Audio557755_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // Each playlist is tagged with this activity's class name as its id.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // Playlist manager is already active, check if it is expanding
            if (savedInstanceState == null) {
                // On a fresh launch with the manager busy the flags are worked out again; after
                // recreation the bundle already restored them.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio557755_track_types,
                        R.array.Audio557755_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A spinner is requested for an expansion already under way; it starts later if the
            // menu does not exist yet.
            if (Audio557755_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set up for volume buttons to change music only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show main ads
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The rotation is read only if the window manager returns a display.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme colors.
        applyThemeColors(-1);
    }

    /**
     * textColor -1 means take the toolbar theme's primary colour; for example, a toolbar text
     * colour of white makes white the active colour, and the inactive colour is the theme's
     * secondary colour derived from it.
     */
    private void applyThemeColors(int textColor) {
        // Calculate active and inactive colors
        if (textColor == -1) {
            int themeAttributesResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute does not resolve, activeColor keeps its current
            // value.
            if (themeAttributesResId != 0) {
                textColor = ThemeUtils
                    .getPrimaryColor(ThemeUtils
                    .createThemedContext(this, themeAttributesResId));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }
        // The inactive colour starts equal to the active one and changes only when the toolbar
        // theme resolves.
        inactiveColor = activeColor;
        int themeAttributesResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttributesResId != 0) {
            inactiveColor = ThemeUtils
                    .getSecondaryColor(ThemeUtils
                    .createThemedContext(this, themeAttributesResId), activeColor);
        }
        // Fix buttons colors
        ImageView playButton =  findViewById(R.id.play);
        // These locals hide the button fields; the transport buttons and time texts use the active
        // tint, while shuffle and repeat start inactive until their update methods set the real
        // state.
        if (playButton != null) {
            playButton.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =  findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle =  findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime =  findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev =  findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next =  findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle =  findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat =  findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime =  findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Binds to the playback and cache services and registers the three receivers; onStop undoes
     * each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get the current sound type choice
        playerType =
                PodcastPreferences.getPlayerType(this);
        // Stay bound to service so it does not shut down
        if (!serviceBound && !serviceBindingPending) {
            // The pending flag is set before bindService, so a second onStart before the
            // connection arrives does not bind twice.
            serviceBindingPending = true;
            Intent audioServiceIntent = new Intent("com.lantavel.shakira.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lantavel.shakira.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter =
                new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction(
                    "com.lantavel.shakira.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistServiceFilter =
                    new IntentFilter("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceFilter.addAction("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceFilter.addAction("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceFilter.addAction("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceFilter.addAction("com.lantavel.shakira.Audio557755.PlaylistManager.broadcast.ERROR");
            playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, playlistServiceFilter);
            }
        }
        // Refresh any service-specific updates
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services and unregisters
     * every receiver, so nothing from this screen keeps running while it is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        // If playlist is expandable and not being saved, save it now
        if (playlistExpandable &&
                !Audio557755_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, so two writes do
            // not race on the same file.
            savePlaylistToFile();
        }
        // Clean up cache sync task
        if (cacheSyncTask != null) {
            // Cancelling makes the sync loop stop and makes onPostExecute skip the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audio service
        unbindService(cacheServiceConnection);
        // The audio service is unbound only if the connection completed; both flags are reset so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }
        // Clean up receivers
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
        // Clearing these makes later lookups find fresh views, and with the seek bar null the
        // position updates are ignored until the UI refresh finds it again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Coming back to an expandable list: a manager status of EXPANDED expands again, SAVED reloads
     * the file with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload or expand the playlist if needed
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio557755_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L); // one day
            }
        }
    }

    /**
     * Stores the pending fetch item, the dialog flags, the dialog scroll offset, the fetched text,
     * the refresh flags and the title, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO,
                showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // find the scrollview and save the scrolly
            View scrollView =  trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is taken from the live dialog view only while the info dialog
                // is showing; otherwise the key is left out and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY,
                refreshSpinning);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT,
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For the info dialog it fills each field, hiding empty sections; for the progress dialog it
     * starts the matching metadata task, because this method runs on each showDialog call and not
     * only on the first.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView titleText =  trackInfoView
                            .findViewById(R.id.title_text);
                    // An empty or missing title shows the no-title placeholder instead of a blank
                    // line.
                    if (titleText != null) {
                        titleText.setText(
                                (trackInfoTitle != null) &&
                                        (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View headingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View lineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText =  trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together,
                    // so an empty value leaves no empty heading; showTrackInfo sets artist, album
                    // and year to empty, so on that path those sections are hidden.
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the views
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    headingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText =  trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the views
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    headingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText =  trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the views
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =  trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // Hide the views
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText =  trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Try to scroll to position
                            final ScrollView scrollView =  trackInfoView
                                    .findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the dialog lays out; it happens
                            // only when there is a description, because only then is the content
                            // long enough to scroll.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Hide the views
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Retrieve track info from the item
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams get remote metadata, unless the URL equals the last stored
                    // failed URL, in which case the dialog shows only the item's own info.
                    if (item.type.isLiveStream()) {
                        // Do not request new HTML if same failed URL
                        if (!hasNewBadHtml(item.url)) {
                            // Skip the metadata operation, just show the item info
                            showTrackInfo(item, TrackMetadata.empty());
                            // The break leaves the switch without starting a task, and
                            // showTrackInfo removes the progress dialog through its posted step.
                            break;
                        }
                        pendingTrackInfoItem = item;
                        // Create a helper task to load the remote metadata
                        Audio557755LoadCallback metadataCallback = new Audio557755LoadCallback(
                            this, item);
                        MetadataFetchTask mdTask = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = mdTask;
                        mdTask.execute(new String[]{item.url});
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // Create a helper task to load the audio metadata
                        Audio557755TrackInfoCallback callback = new Audio557755TrackInfoCallback(this, item);
                        // Asset tracks are opened through an asset file descriptor, with the
                        // playlist folder added in front when one is set; for example, folder
                        // "music" and url "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetMDTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetMDTask;
                            try {
                                // Get the file descriptor
                                String assetPath = item.url;
                                String base = (playlist != null) ? playlist.folder : null;
                                if ((base != null) && !"".equals(base)) {
                                    assetPath = base + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                // Getting the track info is done in the async task
                                assetMDTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // A missing asset clears the fetch state and posts the plain item
                                // info instead of failing.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Error retrieving track data, show item data
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio557755ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other tracks are read by URL in their own task.
                            AudioMetadataTask audioMDTask = new AudioMetadataTask(callback);
                            trackInfoTask = audioMDTask;
                            // Getting the track info is done in the async task
                            audioMDTask.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // A progress dialog shown with no pending item posts an error step instead of
                    // starting a task.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio557755TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Each dialog is built once and reused until removeDialog, and the prepare step fills or
     * restarts it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Create AlertDialog to display track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Closing with OK or by cancelling clears showingTrackInfo, so the dialog is not
                // saved as open.
                result = new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate spinner that stays until the fetch finishes or the user cancels
                // it.
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and removes the dialog, so the next
                                // show builds it again and starts a new fetch.
                                if (trackInfoTask != null) {
                                    // Cancel the thread
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    // Remove the progress dialog
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Cancels any metadata task and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change; onPause sets the flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A granted storage permission finishes the waiting set-as action for the stored position; a
     * denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_RINGTONE_REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_RINGTONE_REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the result, so one request is acted on at most
        // once.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the system write-settings screen continues the waiting action only if
        // the permission is now granted; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Continue the pending request
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingPosition);
                }
            }
            else {
                // Cannot set ringtone without write settings permission
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode,
                resultCode, data);
    }

    /**
     * Shows pause only when the service is playing and holds this playlist, and shows play in
     * every other case; for example, playing another screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingButtons = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton =  findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingButtons) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =  findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the controls from the service: with no service or another playlist playing it
     * resets everything to zero and no_track; otherwise it sets max, position, times and title,
     * starts the updater while playing, and attaches the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar =  findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // This reset also redraws the list so no row stays marked as playing.
        if ((audioService == null) || !isCurrentPlaylistPlaying()) {
            // There is no service active with the same playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startCurrentTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // Without a loaded track the bar is enabled but left at zero, and duration and times are
        // not read.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the current text only when no title view is cached or
            // when it shows no track, so an error or stream title already showing is kept.
            if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setElapsedTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setElapsedTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                setTotalTimeText("0:00");
            }
            // The updater is started only while playing, because it reschedules itself only in
            // that state.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on every refresh; only user drags seek the service, and only
        // while the service holds this playlist, though the elapsed text follows the drag either
        // way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    // Send the new seek position to the service
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setElapsedTimeText(TimeFormatter.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons follow the live playing flag after the rest of the controls are set.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =  findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =  findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setElapsedTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =  findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the save request starts,
     * so that order is required: the service reads the setter's value, not the intent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lantavel.shakira.Audio557755.PlaylistManager.action.SAVE",
                null, this, Audio557755_PlaylistManager.class);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_LOCAL);
        Audio557755_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is passed in milliseconds; onCreate and onRestart use 0 or one day, and the outcome
     * comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.lantavel.shakira.Audio557755.PlaylistManager.action.LOAD", null, this,
                Audio557755_PlaylistManager.class);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_LOCAL);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries only name, modes and id, passes the
     * four resource array ids so it can fill in the tracks, asks it to save afterwards, and starts
     * the spinner until EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lantavel.shakira.Audio557755.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557755_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_FILE_ASSET;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio557755_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio557755_track_files);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio557755_track_titles);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio557755_track_descriptions);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio557755_track_types);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_LOCAL);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the playlist, restores the scroll
     * position, and then plays any pending autoplay track only if the service is stopped, or
     * paused on another list.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio557755));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play track if flagged for playback and not already playing
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist
                    .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay index is cleared even when nothing was played, so a later refresh
                // does not start it.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist
                    .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Returning here skips clearing pendingAutoPlay, which is already false on this
                // path.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Before the service is given a new list, the service's current track and player state are
     * copied into it, so the highlighted row and the playing track stay the same.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds this screen's current instance no index search is needed;
                // when it holds an unrelated list, the method returns without touching the
                // service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if its item is the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URL. For example, if the track at index 3 moved to index 5,
                    // the search finds 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the list show the right play or pause marks.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Private preferences file shared by the repeat and shuffle mode readers and writers.
        return getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode with OFF as the default, so the result is null only when the
     * preferences object is null; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            String modeText = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeText);
        }
        return result;
    }

    /**
     * Reads the saved shuffle mode with SEQUENTIAL as the default; as with repeat, null comes back
     * only without a preferences object.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            String modeText = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeText);
        }
        return result;
    }

    /**
     * Scrolls to the row index saved in the activity's own preferences, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Save top visible item position
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is completely visible, is stored as 0; the
            // player state and current track index are saved next to it when a playlist exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Since the saved mode is non-null whenever preferences exist, the playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get repeat mode from preferences, playlist, service, or default
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                // Default is OFF
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, saves it, and shows the
     * message only when one is given, so menu choices that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update icon
        updateRepeatIcon(mode);
        // Save to preferences file
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }
        // Show toast
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get shuffle mode from preferences, playlist, service, or default
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                // Default is sequential
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Shuffles the local list and then the service's list only when its order differs from the
     * local one; when both are the same instance, hasSameOrder is true and the list is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                        String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist updaterPlaylist = (
                (audioService != null) ?
                        audioService.getPlaylist() : null);
        if (updaterPlaylist != null) {
            updaterPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !updaterPlaylist
                    .hasSameOrder(playlist))) {
                updaterPlaylist.shuffle();
            }
        }
        // Update icon
        updateShuffleIcon(mode);
        // Save to preferences file
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        // Show toast
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Stops the blinking and shows the current time
    private void startCurrentTimeBlink() {
        // Does nothing until the elapsed-time view has been cached by a time update.
        if (blinker == null) {
            return;
        }
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored, so callers may pass null to mean no toast.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * SHUFFLE keeps the existing drawable and changes only the tint, while every other mode resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =  findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS and OFF use the plain one, and only OFF
     * and unknown modes get the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton =  findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(
                    this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control buttons: play, pause and stop go to the service, while prev and next either
     * go to the service or, when this list is not in the service, only move the highlighted track.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;

            // Play hands this playlist to the service first, then asks it to start at the list's
            // current index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                // Start the player with the current playlist
                // and the current track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX",
                            (playlist != null) ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this list it changes track; otherwise the selection moves
                // back and the list is redrawn without playing anything.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Move the playlist selection back
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same rule as prev; a manual advance moves the selection forward without starting
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Move the playlist selection forward
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycle repeat mode OFF->ONE->ALL->OFF
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
                }
            }
        }
    }

    /**
     * Stores the action, then either sets the sound at once when storage permission is held,
     * explains before asking, or asks directly; a granted answer comes back through
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int position) {
        // Save the request while we wait for permission
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Check for our app's storage permission
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the explanation, OK asks using pendingRequestCode, which holds the same
                // request code passed in; cancel or back clears the pending action.
                String explanation = getString(R.string.file_save_permission_request);
                // Ask for permission and explain why
                DialogInterface.OnClickListener clickCallback =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio557755.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel pending request
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel pending request
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showRationaleDialog(explanation, clickCallback, cancelCallback);
            }
            else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Can set as sound immediately
            switch (requestCode) {
                // With permission already held the request code becomes a RingtoneManager type,
                // and the pending state is cleared right after.
                case SET_RINGTONE_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_RINGTONE_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE_REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending sound type
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the action and explains why write-settings access is needed; OK opens the system
     * screen, whose result reaches onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String explanation = getString(R.string.write_settings_permission_request);
        // Ask for permission and explain why
        DialogInterface.OnClickListener clickCallback
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system write settings screen for this app
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is aimed at this app by its package URI.
                        intent.setData(Uri.parse("package:com.lantavel.shakira"));
                        startActivityForResult(intent,
                                WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel pending request
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel pending request
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showRationaleDialog(explanation, clickCallback, cancelCallback);
    }

    /**
     * The same click callback is used for both buttons; the which value tells OK from cancel.
     */
    private void showRationaleDialog(String explanation,
                                     DialogInterface.OnClickListener clickCallback,
                                     DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(explanation)
            .setPositiveButton(android.R.string.ok, clickCallback)
            .setNegativeButton(android.R.string.cancel, clickCallback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * Only API 23 and later has a runtime write-settings permission; earlier versions treat it as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Pre-M just return true
        return true;
    }

    /**
     * Set-as actions need mounted external storage, or they show a toast instead.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * True whenever the service holds the same playlist, whether playing, paused or stopped; a
     * missing service or playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        // The local playlist is playing if the service has the same playlist
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Returns true when no telephony manager exists or the device reports a phone type other than
     * NONE; for example, a device with PHONE_TYPE_NONE gets false, so the ringtone entry is hidden
     * and setAsSound shows the wifi toast.
     */
    private boolean isCellularUnavailable() {
        TelephonyManager telecom = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return ((telecom == null) || (telecom.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    /**
     * Checks storage, playlist and item in turn, refuses live streams, refuses ringtones when the
     * phone check is false, and otherwise hands the item, folder and type to the ringtone service.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                Intent intent;
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set streams for this purpose
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularUnavailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as an adapter position that was not found, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Do nothing if the position is not valid
        if (position < 0) {
            return;
        }
        // Start playing the selected track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current, reads the item through the adapter, gives the service the
     * playlist, and starts play at that index; without a bound service it also binds with the same
     * intent, and with one it refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(position) :
                null;
        if (item != null) {
            if (audioService != null) {
                // Sync with service
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", position);
                startService(intent);
                // Clear cached track title UI reference
                trackTitleView = null;
                // Binding with the play intent lets the connection callback run the playlist sync
                // and refresh once the service is up.
                if (!serviceBound) {
                    // Bind to the service we just started
                    serviceBindingPending = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    // Show the new track title
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Each entry's item id is the track position and its group is the action; download-related
     * entries use literal group numbers equal to the group constants above, so
     * onContextItemSelected handles them in the matching cases.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                    position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when the phone check returns true, the same check
        // setAsSound repeats.
        if (ringtoneEnabled && isCellularUnavailable()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                    position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                    position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND,
                    position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE,
                    position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
        // Download and cache entries are offered only for downloadable tracks that are not live
        // streams.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 means the item did not
        // come from this menu and goes to the base class.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The item is stored before showing the progress dialog, because the dialog's prepare
            // step reads it to choose and start the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // Start retrieving the track info, then show the dialog
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Write-settings access is checked first, then storage; without write-settings the
            // user is sent to the system screen before the storage step.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(SET_RINGTONE_REQUEST_RINGTONE, trackPosition);
                    }
                    else {
                        requestWriteSettingsThenSet(SET_RINGTONE_REQUEST_RINGTONE, trackPosition);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(SET_RINGTONE_REQUEST_NOTIFICATION_SOUND, trackPosition);
                    }
                    else {
                        requestWriteSettingsThenSet(SET_RINGTONE_REQUEST_NOTIFICATION_SOUND, trackPosition);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(SET_RINGTONE_REQUEST_ALARM_SOUND, trackPosition);
                    }
                    else {
                        requestWriteSettingsThenSet(SET_RINGTONE_REQUEST_ALARM_SOUND, trackPosition);
                    }
                }
                break;
            // Shares the track's listening text, falling back to the station name when that text
            // is empty.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, sourceId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Builds a play intent for this track, carrying the playlist id, the manager's action
            // prefix, the title and a PendingIntent that reloads the playlist file, and wraps it
            // in a PendingIntent the cache service fires after the download; each PendingIntent
            // gets a fresh request code so they stay distinct.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            (!audioItem.type.isLiveStream())) {
                        // Pending intent that plays the track once it is downloaded
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.lantavel.shakira.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557755_PlaylistManager.getActionPrefix());
                        if ((title != null) &&
                                !title.isEmpty()) {
                            playIntent.putExtra("com.lantavel.shakira.extra.TITLE",
                                    title);
                        }
                        // Build the playlist loading pending intent
                        Intent playlistLoadIntent =
                                Audio557755_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILE_LOCAL);
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(),
                                        playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, pendingIntentId,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is requested through an intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                    audioItem.url,
                                    false,
                                    true,
                                    pendingIntent);
                            }
                            else {
                                // Queue a download in the cache service
                                Intent intent = new Intent(
                                        "com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lantavel.shakira.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                            (!audioItem.type.isLiveStream())) {
                        // Plain download without autoplay, sent by intent when the cache service
                        // is not bound.
                        if (audioCacheService == null) {
                            // Queue a download in the cache service
                            Intent intent = new Intent(
                                    "com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lantavel.shakira.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one this does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK_WHEN_DOWNLOADED:
            case CONTEXT_MENU_GROUP_PLAY_NOW:
                // Both groups just play the track at the chosen position.
                playTrackAt(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE_NOW:
                // Pause and stop act only when the service holds this list and the chosen track is
                // its current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_NOW:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE_NOW:
                // For the current track the playback goes back to the start before its cache size
                // is set to zero; for any other track only the size is reset; the list is redrawn
                // when anything changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(trackPosition), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(trackPosition), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is requested through an intent
                        // instead.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.lantavel.shakira.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lantavel.shakira.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present, adds the URL for
     * remote items, and uses the URL when there is no title; for example, title "Song", album "A"
     * and artist "B" give "Song (A, B)", which is then put into the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            }
            else {
                title = audioItem.url;
                if ((title != null) && (title.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the checked shuffle item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean isShuffleMode = (getShuffleMode() !=
                        Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem whichShuffleMenuItem = shuffleSubmenu
                    .findItem(isShuffleMode ?
                        R.id.shuffle_mode_on :
                        R.id.shuffle_mode_off);
                if (whichShuffleMenuItem != null) {
                    whichShuffleMenuItem.setChecked(true);
                }
            }
        }

        // Update the checked repeat item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                // OFF is the starting value, so a mode not matched below shows as off.
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem whichRepeatMenuItem = repeatSubmenu.findItem(resId);
                if (whichRepeatMenuItem != null) {
                    whichRepeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stop and share act on the service, the mode entries apply the chosen mode without a toast,
     * and refresh saves the scroll position before expanding the list again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent in = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(in);
                }
                return true;
            }
            case R.id.share: {
                String msg = "";

                // With a loaded track, the message uses the service's title unless it is the
                // no_track text, followed by the URL for remote items; otherwise it uses the
                // list's current item, and finally the station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            StationNames.getName(this, sourceId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(share);
                return true;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // Shuffle choices fall through to the base handler after applying the mode.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices are applied only when a playlist exists; otherwise they fall
                // through to the base handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so the list can return there after the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Share is shown as an always-visible action or removed; the refresh item is kept only for
     * expandable lists, and a spinner asked for earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Build options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // Always show share as an action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keep the refresh item if we need it, otherwise delete it
        if (needRefreshAction) {
            // The item is kept so startRefreshSpinner and stopRefreshSpinner can expand or
            // collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Enable the spinner if we saved the spinner state
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the menu item present, the spinner starts and the deferred flag clears; otherwise the
     * request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears the deferred flag, so a stop that comes before the menu exists also cancels a
     * start that was waiting.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        // Show main ads
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * True only for a non-null URL different from the stored failed one; for example, a null URL
     * gives false, and a URL equal to lastBadHtml gives false.
     */
    private boolean hasNewBadHtml(String newHtml) {
        boolean result = false;
        if (newHtml != null) {
            result = !newHtml.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread: the progress
     * dialog is removed, the info fields are filled from the item and the metadata, and the info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress and show real track info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Build the dialog text info
                    String shoutcast = "";
                    // Only metadata that is non-null and not the shared empty instance adds a song
                    // title and listener block; the check is by reference to that instance.
                    if ((metadata != null) &&
                            (metadata != TrackMetadata.empty())) {
                        // Show title if not empty
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title with a blank line
                        // between; for example, "Radio" and "Live Set" give "Radio", an empty
                        // line, then "Live Set".
                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ?
                            item.title + newLine + newLine +
                                    metadata.getSongTitle() : item.title);
                        // A non-zero status shows online, otherwise offline, followed by current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = (
                            getString((metadata.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate,
                            metadata.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the scroll offset resets so the new dialog opens at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    // Setting the flag before showDialog lets onPrepareDialog fill the fields,
                    // because it does so only while showingTrackInfo is true.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }
}
