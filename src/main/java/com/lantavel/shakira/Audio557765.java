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
 * One instance serves as the button click listener and as both PlaylistAdapter callbacks, which is
 * why refreshList passes this activity three times to the adapter constructor.
 */
public class Audio557765 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of the screen shares the one helper; it is read only by
     * isParentReachable.
     */
    private static ActivityHelper navHelper = new ActivityHelper();

    /**
     * Starts at -1 to mean unset; onCreate fills it from StationNames.getDefaultStationId, and the
     * share actions later pass it to StationNames.getName to build fallback text.
     */
    int brandColor = -1;
    /**
     * Pending set-as-sound request, paired with permissionItemIndex; -1 in either field means
     * nothing is pending. Both are stored before a permission prompt and read back when the answer
     * arrives in onRequestPermissionsResult or onActivityResult, then reset to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it is null
     * before the first bind completes; most code paths check it, or go through
     * isCurrentPlaylistPlaying, which includes the null check.
     */
    private AudioService audioService;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained from the cache binder in cacheConnection; when it is null, the context menu falls
     * back to sending Intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * A fresh task is started on each cache connection and cancelled in onStop, so at most one
     * sync runs per started period.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton, pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Background colour taken from the toolbar swatch; it is applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Both tints start from the same constant and are replaced by applyColors, which sets the
     * accent first and then derives the inactive tint from it.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds the
     * player connection only when this is true.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Marks that bindService has been called for the player and not yet undone, so that onStart
     * does not bind a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set when a configuration change retains the instance, and cleared again in onPause.
     */
    private boolean configRetained;

    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo displays the dialog until it is dismissed with OK or
     * cancelled; it is saved in the bundle so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog rows; each row is hidden when its string is null or
     * empty, and all six are round-tripped through the saved-instance bundle.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear,
           trackShoutcast, trackDescription;
    /**
     * Item whose track info is being fetched, or null when no fetch is running; it is saved as
     * GettingTrackInfo, and a non-null restored value makes onCreate reload the playlist with a
     * zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isDifferentBadHtml; a live stream whose URL equals it skips the metadata
     * fetch and shows empty metadata. Being volatile, a write from any thread is visible to later
     * reads on the main thread.
     */
    volatile String lastBadHtml;

    private static boolean firstRun = true;
    /**
     * Whether the track resources need expansion by the playlist manager; it decides between
     * loading through the manager and building locally, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready;
     * it is cleared once consumed so the auto-play happens only once.
     */
    private boolean playFirstPending;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needsRefresh;

    /**
     * The activity's own playlist; when it matches the service's playlist by content, the
     * service's instance may replace it so that both sides share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheLoader;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while needsRefresh kept the refresh item in the menu; the spinner methods
     * operate on it.
     */
    private MenuItem refreshItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Feature switches that decide which context-menu entries are added and which selections are
     * acted on, and whether the share action is pinned to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Used both as the runtime permission request code and as the stored permissionRequestCode
     * value, so onRequestPermissionsResult can map the answer back to a sound type; they stay
     * distinct from the code 50 used for the write-settings screen.
     */
    private static final int
            REQUEST_SET_RINGTONE = 1,
            REQUEST_SET_NOTIFICATION = 2,
            REQUEST_SET_ALARM = 3;

    /**
     * Menu group ids: each context menu item carries its action as the group id and the list
     * position as the item id, and onContextItemSelected decodes both.
     */
    private static final int
            CONTEXT_SUBMENU_RINGTONE = 1,
            CONTEXT_SUBMENU_NOTIFICATION = 2,
            CONTEXT_SUBMENU_ALARM = 3,
            CONTEXT_SUBMENU_SHARE = 4,
            CONTEXT_SUBMENU_TRACK_INFO = 6,
            CONTEXT_SUBMENU_DOWNLOAD_AND_PLAY = 11,
            CONTEXT_SUBMENU_DOWNLOAD = 12,
            CONTEXT_SUBMENU_CANCEL = 13,
            CONTEXT_SUBMENU_PLAY = 14,
            CONTEXT_SUBMENU_PLAY_SMALL = 15,
            CONTEXT_SUBMENU_PAUSE = 16,
            CONTEXT_SUBMENU_STOP = 17,
            CONTEXT_SUBMENU_RESTART = 18,
            CONTEXT_SUBMENU_DELETE = 19;

    /**
     * Ids for the managed dialogs opened by showDialog and closed by removeDialog.
     */
    private static final int
            DIALOG_TRACK_INFO = 2,
            DIALOG_CACHING = 3;

    /**
     * State the blinker applies on its next run; it flips after each run so the label alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching Intent's AutoPlayTrack extra; -1 means none. The first
     * place that can act on it, the service connection or refreshList, plays it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    private static String getEventName()
    {
        // Lower-cases the type prefix and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager sound types to its display label for error toasts; any
     * other type throws IllegalArgumentException, so callers must pass only those three constants.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:      resId = R.string.ringtone;           break;
            case RingtoneManager.TYPE_NOTIFICATION:  resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:         resId = R.string.alarm_sound;        break;
            default:                                 throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper, with the key "material", whether the parent screen can be
        // navigated to.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Once the player service connects, this refreshes the controls, then reconciles the
     * activity's playlist with the one the service already holds, and finally runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder exposes the service through a reference whose get() result can be null,
            // which is why audioService is checked below before use.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            refreshPlayerUi();
            if (audioService != null)
            {
                // A paused service that is holding this activity's playlist starts the blinking
                // time label straight away, as the Paused broadcast would otherwise do.
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service receives this playlist without autostart, so binding alone
                    // never begins playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else
                    {
                        // When the contents match, the activity adopts the service's instance and
                        // hands it to the adapter, so the list shows the service's current index
                        // and playback state rather than those of a separate copy.
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;

                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track from the launching Intent takes precedence over the
                    // play-first request; both flags are cleared so that a later reconnection does
                    // not replay the track.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    }
                    else if (playFirstPending)
                    {
                        playTrackAt(0);
                        playFirstPending = false;
                    }
                }
            }

            // The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
            // the service's own modes once it is bound.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, this points it at the shared cache file, folds this
     * screen's older cache file into it, and starts a CacheSyncTask to reconcile cache entries
     * with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheBound = true;
            // The current filename is set before the merge, so entries from the per-screen file
            // are folded into the shared one.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio557765_cache.dat");
            // The activity reference is assigned before execute because doInBackground reads the
            // playlist and both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio557765.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping the loader together with the flag leaves no cache reference pointing at a
            // disconnected service.
            cacheLoader = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may not have been looked up yet; without it each tick does nothing.
            // stopBlinking later forces the label back to visible so it is not left hidden.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing; it reschedules itself only when isPlaying is
     * true, so polling ends on its own after a pause or stop, and refreshPlayerUi or the Playing
     * broadcast restarts it.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the bar clamps the value
                    // to its minimum and the label shows 0:00.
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
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by whichever of artist, album and year
     * are present in brackets, with a comma only between present parts, plus the URL for remote
     * items. For example, title "Song", no artist, album "A" and year "1999" gives "Song (A,
     * 1999)". With no title, only the URL is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    desc += title + " (";

                    desc += hasArtist ? artist : "";
                    if (hasAlbum)
                        desc += (hasArtist ? ", " : "") + album;
                    if (hasYear)
                        desc += ((hasArtist || hasAlbum) ? ", " : "") + year;

                    desc += ")";
                }
                else
                {
                    desc = title;
                }

                // Remote items get their URL after a space so the recipient can open the stream.
                if (item.isRemote())
                    desc += (desc.length() > 0 ? " " : "") + item.url;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    desc = item.url;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Stores the pending request and checks the storage write permission. When it is missing, it
     * either shows a rationale dialog or asks directly, and returns; the answer continues in
     * onRequestPermissionsResult. When it is already granted, it applies the sound at once and
     * clears the pending fields.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, not a fresh one, is used so the result callback
                                // can tell which sound type was requested.
                                ActivityCompat.requestPermissions(Audio557765.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            // Declining, or any other button, abandons the request so that a later
                            // result or settings return finds nothing pending.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }   // onClick
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }   // onCancel
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            return;
        }

        // Dispatches on the stored field, which was set from requestCode above; any code other
        // than the three sound requests applies nothing but is still cleared below.
        switch (permissionRequestCode)
        {
            case REQUEST_SET_RINGTONE:           setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);      break;
            case REQUEST_SET_NOTIFICATION:       setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);  break;
            case REQUEST_SET_ALARM:              setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);         break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is younger than
     * maxAgeMillisecs; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        String filename = "Audio557765_playlist.json";

        Intent intent = new Intent("com.lantavel.shakira.Audio557765.PlaylistManager.action.LOAD",
                                   null,
                                   Audio557765.this,
                                   Audio557765_PlaylistManager.class);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Static entry points that take the activity as an argument, letting code that holds only an
     * activity reference show or reset its track-info state; the reset helpers return the value
     * they store.
     */
    static void showTrackInfo(Audio557765 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScroll(Audio557765 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio557765 audio)
    {
        audio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio557765 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Clears the fetch state at once, then posts to the main-thread handler to replace the
     * progress dialog with the track-info dialog built from the item and any stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again through onCreateDialog and starts a new fetch in
                    // onPrepareDialog.
                    removeDialog(DIALOG_CACHING);

                    String shoutcast = "";
                    // Null and the TrackMetadata.empty() instance, compared by reference, both
                    // mean there is no stream metadata, so only the item title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String property = System.getProperty("line.separator");
                        // A stream song title is appended below the item title after a blank line;
                        // for example, item "Radio X" with song "Tune" shows "Radio X", an empty
                        // line, then "Tune".
                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle()
                                                                            : item.title;
                        // A non-zero status selects the online text, followed by listener counts,
                        // peak, maximum and bitrate, one per line.
                        shoutcast = ""
                                + getString(metadata.status != 0 ? R.string.metadata_status_online
                                                                 : R.string.metadata_status_offline)
                                + property
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + property
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + property
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + property
                                + getString(R.string.metadata_bitrate, metadata.bitrate)
                                ;
                    }
                    else
                    {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;

                    // Artist, album and year are blanked so that onPrepareDialog hides those rows
                    // for this item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // The scroll restarts at the top for each newly shown item; only a recreated
                    // activity restores a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentBadHtml(item.url);
                }   // run
            });
        }
    }   // showTrackInfo

    /**
     * Tints the shuffle button with the accent colour in SHUFFLE mode; SEQUENTIAL and any other
     * mode reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int tint = inactiveColor;
            switch (shuffleMode)
            {
                case SHUFFLE:       tint = accentColor;  break;
                case SEQUENTIAL:
                default:            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));           break;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * icon, persists the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both references are the same object, it was already shuffled above and now
                // has the same order, so it is not shuffled a second time; a separate copy is
                // shuffled only if its order differs.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                String playlistMode = "" + mode.name();
                editor.putString("PLAYLIST_MODE", playlistMode);
                // commit writes synchronously, so the value is stored before getSavedShuffleMode
                // can next read it.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Chooses the repeat icon by mode: the repeat-one drawable for ONE_TRACK and the plain repeat
     * drawable otherwise. The final colour filter uses the accent tint for both active modes and
     * the inactive tint for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int tint = inactiveColor;
            switch (repeatMode)
            {
                case ONE_TRACK:     repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));     tint = accentColor;  break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                case OFF:
                default:            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));                          break;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, redraws the icon and stores
     * the mode name under REPEAT_MODE in the player preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                String repeatMode = "" + mode.name();
                editor.putString("REPEAT_MODE", repeatMode);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The same click listener handles both buttons, so it must tell positive from negative through
     * the which argument; a back press or outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this activity's
     * playlist; otherwise the play button is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false. For example,
     * with lastBadHtml "u1", "u2" gives true and "u1" gives false.
     */
    private boolean isDifferentBadHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks for confirmation; on OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the flow with the stored code and index.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.lantavel.shakira"));
                        startActivityForResult(writeSettingsIntent, 50);
                    }   break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }   // switch
            }   // onClick
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }   // onCancel
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Installs newPlaylist in the service while keeping the service's current track. If the
     * service holds a different object whose content does not match newPlaylist, it returns
     * without touching the service at all.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds the same object as the activity's playlist, the
                // index search is skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the service's
                    // current item; otherwise the current item is looked up in newPlaylist, first
                    // by item and then by URL. For example, an index of 3 pointing at a moved
                    // track is replaced by that track's new position.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's selection untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // trackIndex is reset to 0 every time the service is given a playlist in this class.
            audioService.trackIndex = 0;
        }
    }   // syncWithServicePlaylist

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the accent from the toolbar theme's primary colour, keeping the previous
     * accent when there is no toolbar theme. The inactive tint defaults to the accent and is
     * replaced by the theme's secondary colour when a toolbar theme exists; both are then applied
     * to the control icons and text.
     */
    private void applyColors(int _accentColor)
    {
        if (_accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio557765.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                _accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(Audio557765.this, toolbarTheme));
                accentColor = _accentColor;
            }
        }
        else
        {
            accentColor = _accentColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio557765.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(Audio557765.this, toolbarTheme), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio557765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * A primary of -1 means no swatch is available, so the controls bar keeps its background while
     * the accent is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1)
        {
            swatchColor = primary;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(swatchColor);
        }

        applyColors(accent);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
     * and then either asks the manager to load the playlist or builds it directly from resource
     * arrays, before configuring volume keys, the ad banner and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557765_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of overriding it, so later lookups
            // of the controls bar by id still find it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = musicControlsStub.inflate();
            if (controlsLayout == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio557765.this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandColor == -1)
            brandColor = StationNames.getDefaultStationId(this);

        boolean isRefreshing = false;
        // A restored trackInfoItem means a fetch was interrupted, which is recorded in
        // isRefreshing to force a fresh load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            isRefreshing = trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already loading, expandable playlists are loaded through it; a
        // restored dialog or an interrupted fetch passes a maximum age of 0, while the normal case
        // allows 24 * 60 * 60 * 1000 = 86,400,000 ms, that is one day.
        if (!Audio557765_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557765_track_types, R.array.Audio557765_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;

                if (showingTrackInfo || isRefreshing)
                    loadPlaylist(0);
                else
                    loadPlaylist(24 * 60 * 60 * 1000);
            }
            else
            {
                // Playlists that need no expansion are built locally from the track arrays with
                // the current modes, named by the fixed playlist path and identified by this
                // class's name, and are shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio557765/playlist_10";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio557765_track_files,
                                                R.array.Audio557765_track_titles,
                                                R.array.Audio557765_track_descriptions,
                                                R.array.Audio557765_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = Audio557765.this.getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // A load is already in progress: on a fresh start, expandability is computed only to
            // decide whether the refresh action appears, and the spinner resumes if the manager is
            // expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio557765_track_types, R.array.Audio557765_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio557765_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Colours come from the theme until onToolbarSwatchReady supplies swatch colours.
        applyColors(-1);
    }

    /**
     * Dispatches the player buttons. Play, pause and stop send Intents to the service. Prev and
     * next go to the service only when it holds this playlist; otherwise they move the local
     * selection and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service first, so pressing play takes
                    // over the service from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the local playlist chooses the track, and 0 is used
                    // when there is no playlist.
                    intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean currentPlaying = isCurrentPlaylistPlaying();
                if (currentPlaying)
                {
                    // isCurrentPlaylistPlaying has already confirmed that audioService is non-null
                    // here.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                boolean currentPlaying = isCurrentPlaylistPlaying();
                if (currentPlaying)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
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
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }   // onClick

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as the list's no-position value, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }   // onTrackSelected

    /**
     * Builds the long-press menu for one track: each item's group id names the action and its item
     * id carries the position for onContextItemSelected. The ringtone entry appears only on
     * devices with telephony, and the download and cache entries only for downloadable items that
     * are not live streams.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_SUBMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                menu.add(CONTEXT_SUBMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_SUBMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_SUBMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_SUBMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                // The literal group ids 11 to 19 equal the CONTEXT_SUBMENU constants for
                // download-and-play, download, cancel, pause, stop, restart and delete.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }   // onCreateTrackMenu

    /**
     * Pins or removes the share action, keeps the refresh item only when needsRefresh is set, and
     * starts a spinner that was requested before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshSpinner clears refreshSpinning now that refreshItem is set.
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Decodes the position from the item id and the action from the group id; an id of -1 and
     * unknown groups are passed to the superclass. The three sound actions first need permission
     * to write system settings and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case CONTEXT_SUBMENU_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                    else
                        requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                }
                break;

            case CONTEXT_SUBMENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                    else
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                }
                break;

            case CONTEXT_SUBMENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(REQUEST_SET_ALARM, position);
                    else
                        requestSettingsPermission(REQUEST_SET_ALARM, position);
                }
                break;

            case CONTEXT_SUBMENU_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null)
                        {
                            String desc = nowPlayingText(currentItem);
                            // An empty description falls back to the listening_to text built from
                            // the station name.
                            desc = desc.length() != 0 ? desc : getString(R.string.listening_to, StationNames.getName(this, brandColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case CONTEXT_SUBMENU_TRACK_INFO:
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(position);
                    if (currentItem != null)
                    {
                        // The item is stored before showing the progress dialog because
                        // onPrepareDialog reads trackInfoItem to start the fetch.
                        trackInfoItem = currentItem;
                        showDialog(DIALOG_CACHING);
                    }
                }
                break;

            case CONTEXT_SUBMENU_DOWNLOAD_AND_PLAY:
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                    {
                        // PendingIntents with the same request code and an equal Intent are
                        // matched even when their extras differ, so each download-and-play
                        // receives a fresh code and keeps its own track extras.
                        int requestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = this.playlist;
                        final String itemName = currentItem.title;
                        Intent playIntent = new Intent("com.lantavel.shakira.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX", Audio557765_PlaylistManager.getPrefsNamePrefix());
                        if (itemName != null && !itemName.isEmpty())
                            playIntent.putExtra("com.lantavel.shakira.extra.TITLE", itemName);
                        Intent loadIntent = Audio557765_PlaylistManager.createLoadIntent(this, "Audio557765_playlist.json");
                        // The nested pending load Intent lets the play request reload this
                        // screen's playlist file when it is fired.
                        playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null)
                        {
                            // A bound cache service receives the play PendingIntent directly;
                            // otherwise the same request is sent as a DOWNLOAD Intent with
                            // autoplay enabled.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(currentItem.url, false, true, playPending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", currentItem.url);
                                downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_SUBMENU_DOWNLOAD:
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", currentItem.url);
                            downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(currentItem.url);
                        }
                    }
                }
                break;

            case CONTEXT_SUBMENU_CANCEL:
                // Cancelling needs the bound cache service; without it, the selection does
                // nothing.
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem currentItem = this.playlist.getItem(position);
                    if (currentItem != null)
                        audioCacheService.cancelDownload(currentItem.url);
                }
                break;

            case CONTEXT_SUBMENU_PLAY:
            case CONTEXT_SUBMENU_PLAY_SMALL:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_SUBMENU_PAUSE:
                if (audioService != null && this.playlist != null)
                {
                    // Pause and stop act only on the track that is current in the playlist the
                    // service is holding, so a long press on another row leaves playback alone.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_SUBMENU_STOP:
                if (audioService != null && this.playlist != null)
                {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restarting seeks the playing track to 0 when it is current, and in either case
            // resets the cached item size to 0 when the cache service is bound; the list redraws
            // only if one of these happened.
            case CONTEXT_SUBMENU_RESTART:
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;

                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoStart(false);

                        this.audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(this.playlist.getUrl(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(this.playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_SUBMENU_DELETE:
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(position);
                    if (currentItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", currentItem.url);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(currentItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true so the menu does not pass the selection on.
        return true;
    }   // onContextItemSelected

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used by requestSettingsPermission. Below API 23 there is no
            // settings check; a pending request then continues with the storage permission step,
            // and a refusal clears it.
            case 50:
                if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this))
                {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1)
                        setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }   // onActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array means the request was interrupted and is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                // else permission denied
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                // else permission denied
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                // else permission denied
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }   // onRequestPermissionsResult

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean canWriteSettings()
    {
        boolean result;
        // Runtime write-settings permission exists only from Android M, so older versions always
        // report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            result = true;
        else
        {
            boolean canWrite = Settings.System.canWrite(this);
            result = canWrite;
        }
        return result;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null)
        {
            int phoneType = telephony.getPhoneType();
            // A device with no phone radio reports false; a missing TelephonyManager counts as a
            // phone being present.
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates the managed dialogs: the track-info dialog keeps its inflated view in trackInfoView
     * for later filling, and the progress dialog cancels the running fetch when it is dismissed by
     * back.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio557765.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // OK and cancel both clear the flag so a later save does not
                                    // restore the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
            }   break;

            case DIALOG_CACHING:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio557765.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling removes the dialog, so the next request recreates it and
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_CACHING);
                        }
                    }   // onCancel
                });

                dialog = progressDialog;
            }   break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it refreshes each row, showing the heading, divider
     * and text only when the string is non-empty. For the progress dialog it starts the fetch that
     * matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The scroll is posted so that it runs after the text has
                                        // been laid out; scrolling before layout would have no
                                        // content height to move within.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
            }   break;

            case DIALOG_CACHING:
            {
                AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Files, whether assets or remote, get an item metadata task; live streams get
                    // a stream status fetch instead.
                    if (!item.type.isLiveStream())
                    {
                        trackInfoItem = item;

                        Audio557765TrackInfoCallback trackInfoHandler = new Audio557765TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoHandler);
                            trackInfoTask = task;

                            try
                            {
                                String filename = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets inside a playlist folder are opened by folder-relative
                                // path; for example, folder "music" and url "a.mp3" open
                                // "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor fileResult = getAssets().openFd(filename);

                                task.execute(new AssetFileDescriptor[] { fileResult });
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the fetch state and posts a runnable with
                                // the item rather than leaving the progress dialog waiting.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio557765ShowTrackInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            AudioMetadataTask task = new AudioMetadataTask(trackInfoHandler);
                            trackInfoTask = task;

                            task.execute(new String[] { item.url });
                        }
                    }
                    else
                    {
                        final String url = item.url;
                        // A stream whose URL matches lastBadHtml skips the network fetch and shows
                        // the dialog with empty metadata.
                        if (isDifferentBadHtml(url))
                        {
                            trackInfoItem = item;

                            Audio557765LoadCallback trackInfoHandler = new Audio557765LoadCallback(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(trackInfoHandler);
                            trackInfoTask = task;
                            task.execute(new String[] { url });
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item to fetch, the error runnable is posted to the handler.
                    handler.post(new Audio557765TrackInfoErrorRunnable(this));
                }
            }   break;
        }
    }   // onPrepareDialog

    /**
     * Saves the dialog, refresh and title state read back by onCreate; the scroll offset is taken
     * from the live view only while the dialog is showing, otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);
        if (trackInfoItem != null)
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        saveState.putString("LastBad7Html", lastBadHtml);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackTitle);
        saveState.putString("TrackInfoAlbum", trackAlbum);
        saveState.putString("TrackInfoArtist", trackArtist);
        saveState.putString("TrackInfoYear", trackYear);
        saveState.putString("TrackInfoShoutcast", trackShoutcast);
        saveState.putString("TrackInfoDescription", trackDescription);

        saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        saveState.putBoolean("NeedRefreshAction", needsRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists react here: EXPANDED triggers another expansion, while
        // SAVED reloads the file with a maximum age of one day.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio557765_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            }
        }   // if
    }

    /**
     * Binds the player once (guarded by the two flags), binds the cache service on every start to
     * match the unbind in onStop, registers the three local receivers and then redraws the
     * controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.lantavel.shakira.audio.action.START",
                                        null,
                                        Audio557765.this,
                                        AudioService.class);
            // The START Intent is used for binding, so the service learns the player type as it is
            // created.
            intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerUi();
    }   // onStart()

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio557765_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        unbindService(cacheConnection);
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags are reset together so that the next onStart binds again.
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }   // onStop

    @Override
    public void onPause()
    {
        super.onPause();
        // Records the list scroll position and current track each time the screen leaves the
        // foreground.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled before super so that no result arrives for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Refresh saves the scroll position and re-expands the playlist.
     * Share describes the service's current track, or the local selection when the service has
     * none. Mode items set shuffle or repeat; repeat items are handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String desc = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; a remote current item
                    // still contributes its URL.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        desc = getString(R.string.listening_to, title);

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                        desc += (desc.length() > 0 ? " " : "") + item2.url;
                }
                else
                {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    {
                        desc = nowPlayingText(this.playlist.getCurrentItem());
                    }
                }

                // Anything still empty falls back to the station-name text, so the shared text is
                // never blank.
                desc = desc.length() != 0 ? desc : getString(R.string.listening_to, StationNames.getName(this, brandColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);

                handled = true;
            }   break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This action only reports that no current track is available.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio557765.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }   // switch

        return handled || super.onOptionsItemSelected(item);
    }   // onOptionsItemSelected

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry that matches the stored mode, so the menu reflects taps
                // made on the indicator buttons.
                MenuItem subMenuItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case OFF:            id = R.id.repeat_mode_off;              break;
                    case ONE_TRACK:      id = R.id.repeat_mode_single;           break;
                    case ALL_TRACKS:     id = R.id.repeat_mode_all;              break;
                }
                MenuItem subMenuItem = repeatSubmenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the manager an empty base playlist with this screen's id, name and modes, then asks it
     * to fill it from the track arrays and save the result; the spinner runs until a
     * PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist()
    {
        String playlistId = "Audio557765/playlist_10";
        String filename = "Audio557765_playlist.json";

        Intent intent = new Intent("com.lantavel.shakira.Audio557765.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio557765_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio557765.this);
        expander.name = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio557765.this.getClass().getName();

        Playlist currentPlaylist = expander.build();
        // The base playlist is handed over before the Intent is sent because the manager reads it
        // from this static slot rather than from the Intent.
        Audio557765_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557765_track_files);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557765_track_titles);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557765_track_descriptions);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557765_track_types);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, restores the
     * saved scroll position, and then runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557765);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean matchingPlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist, so it never interrupts active playback; for example, with the service
                // playing this playlist, the request is dropped.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist))
                    playTrackAt(autoPlayTrack);
                this.autoPlayTrack = -1;
                playFirstPending = false;
            }
            else
            {
                // Without a pending play-first request there is nothing more to do.
                if (!playFirstPending)
                    return;
                boolean matchingPlaylist = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matchingPlaylist))
                    playTrackAt(0);
                playFirstPending = false;
            }
        }
    }   // refreshList

    private void setCurrentTime(String _text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(_text);
        }
    }   // setCurrentTime

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }   // setTotalTime

    /**
     * Marks the index current, reads the item through the adapter so the index must be a list
     * position, then gives the service this playlist and a play Intent for that index. If the
     * player is not bound yet, the same Intent is used to bind; otherwise the controls are
     * refreshed at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (currentItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(),
                                        null,
                                        this,
                                        this.audioService.getClass());
            intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so that the next setTrackTitle looks it up again.
            titleView = null;

            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playback state name
     * and the current track index in the activity's private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = position != -1 ? position : 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // A missing key scrolls to the top.
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * The stored preference wins. getSavedRepeatMode returns OFF when the key is absent, so the
     * playlist and service fall-backs are reached only when no preferences object is returned.
     * valueOf throws on a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }   // getRepeatMode

    /**
     * Follows the same order as getRepeatMode: the stored value first, then the playlist, the
     * service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }   // getShuffleMode

    private SharedPreferences getPlayerPreferences()
    {
        // Mode preferences live in a named file, not in the per-activity preferences used for
        // scroll position.
        SharedPreferences settings = getSharedPreferences("com.lantavel.shakira.AudioActivity", Context.MODE_PRIVATE);
        return settings;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    } // getSavedRepeatMode

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }   // getSavedShuffleMode

    private void startRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        // Without the menu item the spinner cannot show yet, so the request is remembered for
        // onCreateOptionsMenu; with it, the pending flag is cleared.
        refreshSpinning = refreshItem == null;
    }   // startRefreshSpinner

    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    /**
     * Resets the controls to an idle state unless the service holds this activity's playlist;
     * otherwise it sets the bar range and position, title and times, restarts one-second polling
     * while playing, installs the seek listener and updates the buttons.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (!audioService.hasTrack())
            {
                seekBar.setProgress(0);
            }
            else
            {
                seekBar.setMax(audioService.getDuration());

                // The service text is used only when no title view is cached, or the status is
                // missing or still the no_track placeholder, so an error message set by a
                // broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String timeString;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                int duration = audioService.getDuration();
                // A duration of -1 means it is unknown and is shown as 0:00.
                timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(timeString);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }

            // A SeekBar holds one change listener, so reinstalling it on each refresh replaces the
            // previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int process, boolean fromUser)
                {
                    if (fromUser && Audio557765.this.audioService != null)
                    {
                        // The label follows the user's drag in any case, but the service seeks
                        // only while it holds this playlist.
                        if (isCurrentPlaylistPlaying())
                            Audio557765.this.audioService.seekTo(process);

                        setCurrentTime(TimeFormatter.format(process));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }   // refreshPlayerUi

    /**
     * True whenever the service holds a playlist matching this one by content, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Validates external storage, the position, that the item is not a live stream, and that a
     * ringtone has telephony; it then asks SetRingtoneService to apply the item from the playlist
     * folder as the given sound type.
     */
    private void setTrackAsSound(int position, int ringtoneType)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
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
    }   // setTrackAsSound

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one with
     * the current modes and is synced into the service; a missing saved file triggers expansion;
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, because isSameAs must compare against
                // the old playlist to tell whether the service was following this screen.
                boolean currentPlaylistActive = Audio557765.this.audioService != null &&
                                                (Audio557765.this.audioService.getPlaylist() == null ||
                                                 Audio557765.this.audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mplaylist = Audio557765_PlaylistManager.getCurrentPlaylist();
                if (mplaylist != null)
                {
                    playlist = mplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();

                    // The service is switched to the new playlist only if it was empty or was
                    // following this screen.
                    if (currentPlaylistActive)
                    {
                        Audio557765.this.audioService.setPlaylist(playlist);
                        Audio557765.this.audioService.trackIndex = 0;
                    }

                    Audio557765.this.refreshPlayerUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentPlaylistActive = Audio557765.this.audioService != null &&
                                                (Audio557765.this.audioService.getPlaylist() == null ||
                                                 Audio557765.this.audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mplaylist = Audio557765_PlaylistManager.getCurrentPlaylist();
                if (mplaylist != null)
                {
                    playlist = mplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentPlaylistActive)
                    {
                        Audio557765.this.audioService.setPlaylist(playlist);
                        Audio557765.this.audioService.trackIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws when the status name matches no PlaylistStatus constant.
                    PlaylistStatus mstatus = PlaylistStatus.valueOf(status);
                    switch (mstatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }   // onReceive
    }

    /**
     * Publishes the current playlist in the manager's static slot before sending SAVE, because the
     * service reads the playlist from there when it handles the Intent.
     */
    private void savePlaylist()
    {
        String url = "Audio557765_playlist.json";
        Intent intent = new Intent("com.lantavel.shakira.Audio557765.PlaylistManager.action.SAVE",
                                   null,
                                   Audio557765.this,
                                   Audio557765_PlaylistManager.class);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", url);
        Audio557765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mirrors playback broadcasts in the controls, ignoring all of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState state;

                String playerStateString = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);

                // The state name from the extra is converted with valueOf, so it must match a
                // PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(playerStateString);
                switch (state)
                {
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A stopped service clears a real title but leaves the no_track
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }   break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                    }   break;

                    case Playing:
                    {
                        // Playing does a full refresh, which also restarts the one-second position
                        // polling.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }   break;

                    case Preparing:
                    {
                        if (Audio557765.this.audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows the pause button, so the user can stop before
                        // playback begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }   break;
                }   // switch

                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String desc = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                if (desc != null && desc.length() != 0)
                {
                    // A title arriving while the service is stopped is blanked if a real title is
                    // showing; a null or empty text becomes the no_track placeholder.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        desc = "";
                }
                else
                {
                    desc = getString(R.string.no_track);
                }

                setTrackTitle(desc);
            }
            else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lantavel.shakira.broadcast.ERROR".equals(action))
            {
                // Error messages are shown in the title line, and statusText records them.
                String message = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }   // onReceive
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action))
            {
            }
        }   // onReceive
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }   // AudioCacheServiceReceiver

    private void stopBlinking()
    {
        // Forcing the label visible after stopping keeps it from being left in its hidden phase;
        // nothing happens until the label has been looked up.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }   // stopBlinking

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved bundle still see the latest text.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }   // setTrackTitle

    /**
     * Reconciles cache records with the playlist off the main thread: saved entries whose file is
     * gone are unsaved, finished downloads become saved or reset, queued items start downloading
     * when auto-download is on, and play states follow the service's current track; onPostExecute
     * redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio557765 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String url;
                CacheItem cacheItem;

                // With caching turned off, every saved entry fails the file check below and is
                // unsaved; for example, one saved track gives one setItemSaved(url, false) call
                // and changed becomes true.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadAll = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), so isCurrentTrack is decided against that item.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is tested on each pass so that the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.url;
                            boolean isCurrentTrack = AudioItem.areSame(item, currentItem);

                            if (activity.audioCacheService.hasItem(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved)
                                {
                                    boolean cacheFileOkay = keepCached &&
                                                            activity.audioCacheService != null &&
                                                            cacheItem.fileName != null &&
                                                            cacheItem.fileName.length() > 0 &&
                                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!cacheFileOkay)
                                    {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = keepCached &&
                                                              activity.audioCacheService != null &&
                                                              cacheItem.fileName != null &&
                                                              cacheItem.fileName.length() > 0 &&
                                                              new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                        activity.audioCacheService.setItemSaved(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is enabled
                                // and the item is downloadable and not a live stream.
                                if (downloadAll && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.url);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                         && (!playing || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING depending on
                            // whether it streams, or PAUSED when paused; a stopped service leaves
                            // its entry as it is.
                            if (playing && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }   // for
                }
                else    // activity.audioService == null
                {
                    // Without the player service, only the file-existence checks run, and no play
                    // states are changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved)
                                {
                                    boolean cacheFileExists = keepCached &&
                                                              activity.audioCacheService != null &&
                                                              cacheItem.fileName != null &&
                                                              cacheItem.fileName.length() > 0 &&
                                                              new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    // A saved entry whose file still exists needs no change, so
                                    // the rest of this pass is skipped.
                                    if (cacheFileExists)
                                        continue;
                                    activity.audioCacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = keepCached &&
                                                              activity.audioCacheService != null &&
                                                              cacheItem.fileName != null &&
                                                              cacheItem.fileName.length() > 0 &&
                                                              new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists)
                                        activity.audioCacheService.setItemSaved(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }   // doInBackground

        @Override
        protected void onCancelled()
        {
        }   // onCancelled

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean, so the cast holds; the list is redrawn only when
            // the task was not cancelled and something changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }   // onPostExecute
    }
}
