/*
 * Presents a playlist of audio tracks with transport controls, driving playback through a bound
 * AudioService and caching through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or requested from Audio557691_PlaylistManager through load, expand
 * and save intents. Their results come back as local broadcasts, and the list itself is passed
 * through the manager's static current-playlist slot. Service state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second seek-bar poller, and the activity reconciles
 * its playlist with the service's so both may end up holding one instance. Context-menu entries
 * per track set ringtone, notification or alarm sounds after a write-settings then storage
 * permission chain, share text, show metadata in managed dialogs and manage cached downloads.
 * Binding and receiver registration happen in onStart and are undone in onStop, while shuffle and
 * repeat modes persist in shared preferences.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into, so user input arrives through onClick,
 * onItemClick and onContextItemSelected.
 */
public class Audio557691 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance; here only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last swatch colour other than -1 received in onToolbarSwatchReady, painted as the background
     * of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Non-null exactly while registered with broadcastManager: onStart registers only when it is
     * null and onStop unregisters and nulls it, so a repeated onStart never registers a second
     * receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it keeps its value after
     * onServiceDisconnected, so the code tests it for null rather than relying on serviceBound.
     */
    private AudioService audioService;

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; play and pause are switched between
     * VISIBLE and GONE so exactly one of them shows.
     */
    private ImageButton pauseButton;

    private ImageButton playButton;

    /**
     * Same register-once pattern as audioReceiver, for the SetRingtoneService result actions.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when the cache service connects. While it is null, download and delete actions fall back
     * to sending intents to AudioCacheService, cancel does nothing and CacheSyncTask returns
     * without work.
     */
    private AudioCacheService audioCacheService;

    /**
     * Same register-once pattern as audioReceiver, for the playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, the same codes as
     * the context-menu groups and the permission request codes. -1 means nothing is pending; every
     * dialog button, cancel, activity result and permission result path resets it.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist row the pending sound request applies to, -1 when none; always set and cleared
     * together with pendingPermissionRequest.
     */
    private int pendingPermissionIndex = -1;

    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a new text may replace it, and it is
     * saved in the instance state.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences every time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Initial tint; applyThemeColors replaces it in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int accentColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their inactive state, also computed by
     * applyThemeColors.
     */
    private int iconColor = -536870913;

    /**
     * True from the cache connection callback until the cache service disconnects.
     */
    private boolean cacheBound = false;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Marks a bind to AudioService that has been issued, so onStart and playTrack do not bind
     * again while the first is still connecting; onStop clears it only when serviceBound is true.
     */
    private boolean bindRequested = false;
    /**
     * Refresh menu item, non-null only when the options menu was built with refreshNeeded set; the
     * spinner is its expanded action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean resumingFromRetain;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show the spinner once the item is created; it survives recreation through the instance
     * state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    protected RecyclerView recyclerView;

    /**
     * -1 until onCreate replaces it with the default station id; the share actions pass it to
     * StationNames.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Switches for the ringtone, notification, alarm and share context-menu entries; each is
     * checked when the menu is built and again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True pins the toolbar share action as always shown; false removes it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Whether the playlist comes from the PlaylistManager service rather than straight from
     * resource arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Visibility the blinker applies next to the current-time label; flipped on every run.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread's looper whichever
     * thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible. It is started when
     * playback of this playlist is paused, and stopBlinking stops it and forces the label visible
     * again.
     */
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });
    /**
     * Playlist shown in the list. After reconciliation it may be the very object the service
     * holds, so cursor and mode changes made here are then seen by the service as well.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed and reset
     * once the service is connected or the list is refreshed.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, track 0 is played once both the service and the
     * playlist are available.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Cache reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {

            // The binder carries a reference to the service; the result is null-checked before the
            // playlist work below.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first so they reflect whatever the service is already
            // doing.
            updatePlayerUi();

            // If the service was left paused on this same playlist, the blinking label is
            // restarted so the paused state stays visible after rebinding.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. An empty service receives ours without auto-start, and
            // a service holding the same content keeps its object, which the activity adopts and
            // gives to the adapter. A service with a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means both sides share one current index from
                    // here on.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific autoplay index wins over the generic flag, and each is consumed once
                // so a later reconnection does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service's values, which exist only now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The current filename is set before mergeAndDeleteCache, so the merge is made against
            // it.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio557691_cache.dat");
            // A new CacheSyncTask runs on every connection; owner must be assigned before execute
            // because doInBackground reads the activity's fields through it.
            syncTask = new CacheSyncTask();
            syncTask.owner = Audio557691.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The reference itself is kept; only the flag and pendingCacheTask are reset.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Seek-bar poller. It reads the service position, writes it to the bar and the label, and
     * posts itself again 1000 ms later only while the service reports playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * True while dialog 2 should show track info. onPrepareDialog fills the dialog only when it is
     * set, and it is saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info text, captured in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, filled by populateTrackInfo and saved across recreation; a null or
     * empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows; onPrepareDialog(3) starts the fetch
     * for it, and it is saved so a restored activity can start again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * URL compared by isNewHtml; a live stream whose URL equals it is shown with empty metadata
     * without fetching. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text: the title, then artist, album and year in parentheses joined by
     * commas, then the URL for remote items. Example: title Song, artist A, no album and year 1999
     * give Song (A, 1999). An item without a title falls back to its URL alone, and a null item
     * gives an empty text. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                String collectionName = item.album;
                String date = item.year;

                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveAlbum = (collectionName != null && collectionName.length() > 0);
                boolean haveYear = (date != null && date.length() > 0);
                // Parentheses are added only when at least one of the three parts is present.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";

                    // Each part after the first gets a leading comma, so missing parts leave no
                    // stray separator.
                    if (haveArtist) {

                        trackTitle += artistName;

                        if (haveAlbum) {
                            trackTitle += ", " + collectionName;

                            if (haveYear) {
                                trackTitle += ", " + date;
                            }
                        } else if (haveYear) {
                            trackTitle += ", " + date;
                        }

                    } else {
                        if (haveAlbum) {
                            trackTitle += collectionName;

                            if (haveYear) {
                                trackTitle += ", " + date;
                            }

                        } else if (haveYear) {
                            trackTitle += date;
                        }
                    }

                    trackTitle += ")";
                }

                // Remote items have their URL appended after a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.url;
                }

                text = trackTitle;

            } else {
                // With no title the URL is used as it is, without parentheses and without the
                // remote check.
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission step for setting a sound. If permission is already held, the sound is set
     * at once. Otherwise the system request uses forType as its request code, so
     * onRequestPermissionsResult can map 1, 2 or 3 back to the sound type; when a rationale is
     * due, a confirm dialog comes first.
     */
    private void ensureStoragePermission(int forType, int itemIndex) {
        pendingPermissionRequest = forType;
        pendingPermissionIndex = itemIndex;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks before the system prompt; its OK sends the request, while
            // Cancel, other buttons or dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionRequest equals forType here, so the
                                        // request code again identifies the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio557691.this,
                                                new String[]{
                                                        Manifest
                                                                .permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                    }
                                    break;

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        forType);
            }
        } else {
            // Permission already held: act now on pendingPermissionIndex, which was just set to
            // itemIndex. A type other than 1, 2 or 3 does nothing.
            switch (forType) {
                case 1: {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2: {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3: {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Cleared after acting; the asynchronous branches clear the pair in their callbacks
            // instead.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks Audio557691_PlaylistManager to load the saved JSON playlist; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. maxAge
     * is in milliseconds: onCreate passes 0 or 86400000 (24 hours), and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
                new Intent("com.lantavel.shakira.Audio557691.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio557691_PlaylistManager.class);

        loadIntent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.FILENAME",
                "Audio557691_playlist.json");

        loadIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Fills the dialog-2 fields. Without metadata only the item title is used and the stream
     * section is emptied. With metadata the title gains a blank line and the stream's song title,
     * and the stream block lists on-line status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always emptied, which hides those
     * sections, and the description comes from the item.
     */
    private void populateTrackInfo(
            AudioItem audioItem,
            TrackMetadata metadata) {

        String status = "";

        // empty() is compared by identity, not with equals.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");

            String title = metadata.getSongTitle();
            // An empty song title leaves the item title alone. Example: item Radio X with song
            // Tune gives Radio X, a blank line, then Tune.
            if (title.length() > 0) {
                title = audioItem.title +
                        separator +
                        separator +
                        metadata.getSongTitle();
            } else {
                title = audioItem.title;
            }

            String statusText = status;

            // A non-zero status selects the online string and 0 the offline one; each entry ends
            // with the platform line separator except the bitrate.
            statusText += getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    separator;

            statusText += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = statusText;
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Static bridge to the private showTrackInfo for code outside the instance.
     */
    static void showTrackInfo(Audio557691 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Resets the saved scroll offset and returns the value stored, 0.
     */
    static int resetTrackInfoScroll(Audio557691 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears pendingItem and returns the value stored, null.
     */
    static AudioItem clearPendingTrackItem(Audio557691 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Clears metadataTask and returns the value stored, null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio557691 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Shows fetched info. It clears the task and pending item at once so a later cancel of dialog
     * 3 has nothing left to cancel, then posts the dialog work to the handler so it runs on the UI
     * thread whichever thread calls this.
     */
    private void showTrackInfo(
            final AudioItem item,
            final TrackMetadata displayMetadata) {

        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) dismisses and discards the progress dialog, so the next
                    // showDialog(3) builds a fresh one. showingTrackInfo must be true before
                    // showDialog(2) because onPrepareDialog fills the view only then.
                    removeDialog(3);
                    populateTrackInfo(item, displayMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints with the accent colour and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the drawable and use the icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, then to the service's list, repaints the
     * icon, persists the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both sides hold the same object it was already shuffled above, so
                // hasSameOrder holds and it is not shuffled twice. A separate service list whose
                // order differs is shuffled on its own.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name so readSavedShuffleMode can restore it with valueOf; commit
                // writes synchronously.
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        // The options-menu path passes null and so changes mode silently; the indicator button
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the accent colour
     * to show that repeat is active, and OFF and any other mode use the plain icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's list, repaints the icon and
     * persists it under REPEAT_MODE by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds an OK/Cancel alert. Both buttons go to okHandler, which tells them apart through its
     * which argument, and dismissal with Back goes to cancelHandler. Callers rely on this so every
     * exit clears their pending state.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okHandler,
            DialogInterface.OnCancelListener cancelHandler) {

        android.support.v7.app.AlertDialog.Builder dialog =
                new android.support.v7.app.AlertDialog.Builder(this);

        dialog
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler);

        android.support.v7.app.AlertDialog alert = dialog.create();

        alert.show();
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows. Example: while the service plays a different playlist, this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean buttonsAreVisible =
                (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (buttonsAreVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (buttonsAreVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean hasCachedFile(String filename) {
        boolean hasFile = false;

        if (audioCacheService != null &&
                filename != null &&
                filename.length() > 0) {

            String path = audioCacheService.getFilePath(filename);
            File file = new File(path);
            if (file.exists()) {
                hasFile = true;
            }
        }

        return hasFile;
    }

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every non-null
     * URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * After confirmation, sends the user to the system write-settings screen for this package.
     * Request code 50 brings the result back to onActivityResult, which checks the grant again and
     * continues with ensureStoragePermission using the saved type and index.
     */
    private void requestWriteSettingsPermission(int forType, int itemIndex) {
        pendingPermissionRequest = forType;
        pendingPermissionIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(
                                                Settings
                                                        .ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(
                                        Uri.parse("package:" +
                                                "com.lantavel.shakira"));

                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                            break;

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's position. If the
     * service holds some other list whose content differs from newList, nothing changes. Otherwise
     * the current index is carried over, the playback state copied and newList installed in the
     * service; a service with no list simply receives newList.
     */
    private void applyLoadedPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service list equal to ours needs no index carry-over, but its playback state
                // is still copied below.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service list's own index is trusted only when the item at it is the
                    // service's current item. Otherwise the current item is looked up in newList,
                    // first as an item, then by URL. Example: if the list says 2 but the playing
                    // item is found at 5 in newList, 5 is used.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist
                                    .getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = newList.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = newList.indexOfUrl(item.url);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1, or any index not valid in newList, leaves newList's cursor
                    // unchanged.
                    if (newList.isValidIndex(itemIndex)) {
                        newList.setCurrentIndex(itemIndex);
                    }
                }
                newList.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * The label is looked up once and reused; if the view is absent, nothing is written.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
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
     * Computes accentColor and iconColor and tints the controls. -1 means the accent is taken from
     * the toolbar theme's primary colour, and without a toolbar theme the previous accent stays.
     * The icon colour starts as the accent and becomes the toolbar theme's secondary colour when
     * that theme exists.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarThemeId =
                    ThemeUtils
                            .resolveThemeAttr(this,
                                    R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                int primary =
                        ThemeUtils.getPrimaryColor(
                                ThemeUtils.createThemedContext(
                                        this,
                                        toolbarThemeId));

                accentColor = primary;
            }
        } else {
            accentColor = newColor;
        }

        iconColor = accentColor;

        final int toolbarThemeId =
                ThemeUtils
                        .resolveThemeAttr(this,
                                R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            int toolbarIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(
                            this,
                            toolbarThemeId),
                    accentColor);
            iconColor = toolbarIconColor;
        }

        // Transport buttons, title and times take the accent; the shuffle and repeat indicators
        // take iconColor, which updateShuffleIcon and updateRepeatIcon later override for active
        // modes.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView leftArrowImage = (ImageView) findViewById(R.id.prev);
        if (leftArrowImage != null) {
            leftArrowImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView rightArrowImage = (ImageView) findViewById(R.id.next);
        if (rightArrowImage != null) {
            rightArrowImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order, each failing with a long toast and a return: storage mounted, a
     * playlist present, a valid index with an item, not a live stream, and for ringtones a phone
     * radio. When all pass, the item, its folder and the RingtoneManager type are sent to
     * SetRingtoneService.
     */
    private void setItemAsSound(int itemIndex, int types) {
        boolean externalStorageReady = isStorageMounted();

        if (!externalStorageReady) {
            // getSoundTypeName throws for an unknown type; the callers here pass only the three
            // RingtoneManager constants.
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(types)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(types)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        boolean hasCellularCoverage =
                hasCellularPhone();

        // Only ringtones need a phone radio; notification and alarm sounds pass this check on any
        // device.
        if (!hasCellularCoverage &&
                types == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent =
                new Intent(this,
                        SetRingtoneService.class);

        serviceIntent.putExtra(
                "com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM",
                item);

        serviceIntent.putExtra(
                "com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);

        serviceIntent.putExtra(
                "com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE",
                types);

        startService(serviceIntent);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the row at itemIndex. It moves the list's cursor, gives the service the list with
     * auto-start off, then sends the play action with TRACK_INDEX through startService so playback
     * runs as a started service beyond the binding. If no adapter item exists, the cursor has
     * still moved but nothing plays; without a service nothing more happens.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedItem =
                (adapter != null)
                        ? (AudioItem) adapter.getItem(itemIndex)
                        : null;

        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            startIntent.putExtra(
                    "com.lantavel.shakira.extra.TRACK_INDEX", itemIndex);
            startService(startIntent);
            // Nulled so the next setTrackTitle looks the view up again.
            titleView = null;

            // When the connection is not up yet, bind now and let onServiceConnected refresh the
            // screen; otherwise refresh here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Gives audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int types) {
        int stringId;

        switch (types) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(types));
        }

        return getString(stringId);
    }

    /**
     * statusText is stored before the view lookup, so it is kept even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the PlaylistManager service. A blank list
     * with the name, source, saved modes and activity id is staged in the manager's static slot.
     * EXPAND then carries the resource ids of the files, titles, descriptions and types arrays
     * plus a request to save afterwards, and the spinner stays until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lantavel.shakira.Audio557691.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio557691_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Audio557691/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the activity's class name, so lists built here and in onCreate carry the same
        // id.
        expander.id = this.getClass().getName();

        Playlist blankList = expander.build();
        Audio557691_PlaylistManager.setCurrentPlaylist(blankList);

        int resourceId = R.array.Audio557691_track_files;
        intent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", resourceId);

        resourceId = R.array.Audio557691_track_titles;
        intent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", resourceId);

        resourceId = R.array.Audio557691_track_descriptions;
        intent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resourceId);

        resourceId = R.array.Audio557691_track_types;
        intent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", resourceId);

        intent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.FILENAME",
                "Audio557691_playlist.json");

        intent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Shows the current list, creating the adapter on first use, restores the saved scroll
     * position, then performs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio557691));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)
                            recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay starts only when the service is stopped, or paused on a different list, so
        // playback in progress or a pause on this same list is never interrupted, yet the request
        // is still consumed. Example: autoPlayTrack 3 while paused on this list plays nothing and
        // sets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch;
                Playlist servicePlaylist = audioService.getPlaylist();
                playlistsMatch = (playlist.isSameAs(servicePlaylist));

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean playlistsMatch;
                Playlist servicePlaylist = audioService.getPlaylist();
                playlistsMatch = (playlist.isSameAs(servicePlaylist));

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playlistsMatch)) {
                    playTrack(0);
                }

            } else {
                // With nothing requested, returning here leaves autoPlayPending as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, unlike the per-activity
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.lantavel.shakira.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns a value whenever preferences exist, defaulting to OFF, so the
     * playlist and service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode =
                readSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode; the saved value defaults to SEQUENTIAL, so the other
     * branches are reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode =
                readSavedShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;

            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();

            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Scrolls to the listIndex written by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0, together with
     * the list's player state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and the current-time label, looking the bar up again if onStop dropped it.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a list with the same content as ours, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs an explicit grant checked with
     * Settings.System.canWrite; on older versions it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean ringtoneAccess;
        if (Build.VERSION.SDK_INT >= 23) {
            ringtoneAccess = Settings.System.canWrite(this);
        } else {
            ringtoneAccess = true;
        }

        return ringtoneAccess;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);

        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()));
    }

    /**
     * If the menu item exists, expand it and clear the flag; otherwise progressWhenReady stays set
     * so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshSpinner() {

        progressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .expandActionView(refreshMenuItem);

            progressWhenReady = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops any spinner request still waiting
     * for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, buttons, times and title in line with the service. The bar is looked up
     * on every call because onStop nulls it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service holding our list, the controls return to the idle state and the
            // rows are redrawn so none looks active.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when there is no
                    // title yet or it shows no_track, so an error or status text already shown is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);

                    int duration = audioService.getDuration();
                    // A -1 duration shows as 0:00.
                    String totalTimeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTimeText);

                    // The poller is started only while playing and stops itself otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. A user drag seeks the service
                // only when it holds our list, while the label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTime(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stages the activity's list in the manager's static slot, then asks the manager to write it
     * to the JSON file; the staging must come first because the intent carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.lantavel.shakira.Audio557691.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio557691_PlaylistManager.class);

        saveIntent.putExtra(
                "com.lantavel.shakira.PlaylistManager.extra.FILENAME",
                "Audio557691_playlist.json");

        Audio557691_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Runs only once the label has been looked up; forcing it visible undoes an invisible phase
     * the blinker may have left behind.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative row indexes are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every entry uses the track index as its item id and the group
     * id as the action code that onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, and 11 to 19 cache and transport actions.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on a device with a phone radio, the same rule setItemAsSound
        // enforces.
        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
        // Download, cache and transport entries appear only for downloadable items that are not
        // live streams.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557691_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return
                this.getResources()
                        .getStringArray(
                                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow continues to the storage step; without the grant the request is dropped. super is
     * called for every code.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode,

                resultCode,

                data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and mode buttons.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play gives the service our list and starts it at the list's current index, or 0 without
        // a list; unlike playTrack it neither changes auto-start nor binds.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent startIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                int trackIndex =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra(
                        "com.lantavel.shakira.extra.TRACK_INDEX", trackIndex);

                startIntent.putExtra(
                        "com.lantavel.shakira.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            }

        } else if (viewId == R.id.prev) {
            // When the service holds our list, it moves tracks itself. Otherwise only the list's
            // cursor moves and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());

                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL goes to SHUFFLE, anything else goes back to SEQUENTIAL.
            Playlist.ShuffleMode newShuffleMode;
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            String message;
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newShuffleMode, message);

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    /**
     * Decodes the entries made by onCreateItemContextMenu: the item id is the track index and the
     * group id the action. Handled groups return true, while id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent sendIntent = null;

        switch (item.getGroupId()) {
            // track info
            case 6: {
                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the metadata fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Setting a sound needs the write-settings grant first, then storage permission;
            // ensureStoragePermission finishes the job once both are held.
            case 1: {
                if (ringtoneEnabled) {
                    boolean ringtoneAccess = canWriteSettings();
                    if (ringtoneAccess) {
                        ensureStoragePermission(
                                1,
                                itemIndex);

                    } else {
                        requestWriteSettingsPermission(
                                1,
                                itemIndex);
                    }
                }
            }
            break;

            case 2: {
                if (notificationEnabled) {
                    boolean ringtoneAccess = canWriteSettings();
                    if (ringtoneAccess) {
                        ensureStoragePermission(
                                2,
                                itemIndex);

                    } else {
                        requestWriteSettingsPermission(
                                2,
                                itemIndex);
                    }
                }
            }
            break;

            case 3: {
                if (alarmEnabled) {
                    boolean ringtoneAccess = canWriteSettings();
                    if (ringtoneAccess) {
                        ensureStoragePermission(
                                3,
                                itemIndex);

                    } else {
                        requestWriteSettingsPermission(
                                3,
                                itemIndex);
                    }
                }
            }
            break;

            // Shares the row's text through ACTION_SEND; an empty text falls back to the station
            // name.
            case 4: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);

                            sendIntent.setType("text/plain");

                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;

            // download into the cache, then play
            case 11: {
                // Queues a download and gives the cache service a PendingIntent for AudioService's
                // play action on this track, together with the autoplay flag. A nested
                // PendingIntent that reloads this playlist from its JSON file travels inside it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh ids from IdGenerator serve as request codes. PendingIntents with
                        // the same request code and an equal intent resolve to the same one and
                        // keep the first extras, so distinct codes keep each request separate.
                        int requestCode =
                                IdGenerator.nextId();

                        Playlist itemPlaylist = playlist;

                        String itemTitle = audioItem.title;

                        Intent playIntent =
                                new Intent(
                                        "com.lantavel.shakira.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                        playIntent.putExtra(
                                "com.lantavel.shakira.extra.TRACK_INDEX", itemIndex);

                        playIntent.putExtra(
                                "com.lantavel.shakira.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", itemPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557691_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.lantavel.shakira.extra.TITLE", itemTitle);
                        }

                        Intent plmIntent =
                                Audio557691_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio557691_playlist.json");

                        playIntent.putExtra(
                                "com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        plmIntent, 0));

                        PendingIntent autoplayIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);

                        // break leaves the switch, so the method still returns true after the
                        // toast.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service takes the call directly; otherwise the same
                        // request goes out as a DOWNLOAD intent carrying the URL, the autoplay
                        // flag and the PendingIntent.
                        if (audioCacheService != null) {

                            audioCacheService.startDownload(
                                    audioItem.url,
                                    false,
                                    true,
                                    autoplayIntent

                            );
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.lantavel.shakira.AudioCache.action.DOWNLOAD",

                                    null,

                                    getApplicationContext(),

                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.lantavel.shakira.extra.FROM_URI",
                                    audioItem.url);

                            cacheIntent.putExtra(
                                    "com.lantavel.shakira.extra.AUTOPLAY",
                                    true);

                            cacheIntent.putExtra(
                                    "com.lantavel.shakira.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(cacheIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            // download into the cache without playing
            case 12: {
                // Same download without autoplay: the bound service's download call, or a DOWNLOAD
                // intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            final String cacheUrl = audioItem.url;
                            audioCacheService.download(cacheUrl);
                        } else {
                            Intent intent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            final String cacheUrl = audioItem.url;
                            intent.putExtra("com.lantavel.shakira.extra.FROM_URI", cacheUrl);
                            intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // stop caching
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
            }
            break;

            // delete the cached file
            case 19: {
                // Deletes the cached copy, through a DELETE intent when the cache service is not
                // bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            final String cacheUrl = audioItem.url;
                            intent.putExtra("com.lantavel.shakira.extra.FROM_URI", cacheUrl);
                            startService(intent);
                        } else {
                            final String cacheUrl = audioItem.url;
                            audioCacheService.deleteCachedFile(cacheUrl);
                        }
                    }
                }
            }
            break;

            // Plays the row the same way a row click does.
            case 14:
            case 15:
                playTrack(itemIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                break;

            // pause
            case 16: {
                // Pause, and stop below, act only when the service holds our list and the row is
                // its current track; other rows do nothing.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean isPlaying = (playlist.isSameAs(servicePlaylist) &&

                            playlist.isCurrentIndex(itemIndex));
                    if (isPlaying) {
                        audioService.trackIndex = 0;

                        audioService.setAutoStart(false);

                        Intent serviceIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(serviceIntent);
                    }
                }
            }
            break;

            // stop
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    boolean isPlaying = (playlist.isSameAs(servicePlaylist) &&

                            playlist.isCurrentIndex(itemIndex));
                    if (isPlaying) {
                        audioService.trackIndex = 0;

                        audioService.setAutoStart(false);

                        Intent serviceIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(serviceIntent);
                    }
                }
            }
            break;

            // rewind to the start
            case 18: {
                // For the row the service is on, seek to 0 and reset its cached size; for any
                // other row only the size is reset, and only with the cache bound. The rows are
                // redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSameAs(servicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isPlaying) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String cacheUrl = playlist.getUrl(itemIndex);
                            audioCacheService.setItemSize(cacheUrl, 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        String cacheUrl = playlist.getUrl(itemIndex);
                        audioCacheService.setItemSize(cacheUrl, 0);

                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the screen, restores saved state and chooses where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557691_activity_title);

        // The controls come from a ViewStub; if inflation yields no view, the stub is hidden.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The RecyclerView and its layout manager are set before any refreshList call below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultStationId(this);
        }

        boolean showPendingTrackInfo = false;
        // Restores track-info and menu state written by onSaveInstanceState; a saved pending item
        // means a fetch was running when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showPendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file (maximum age 0 while track info is on screen, 24 hours otherwise). A
        // fixed list is built straight from the resource arrays and shown at once. When the
        // manager is busy, no new request is made and its result arrives by broadcast.
        if (!Audio557691_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557691_track_types, R.array.Audio557691_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (showingTrackInfo || showPendingTrackInfo) ?
                        0L :
                        86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio557691/playlist_3";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio557691_track_files, R.array.Audio557691_track_titles, R.array.Audio557691_track_descriptions, R.array.Audio557691_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start these flags are computed here; after recreation they were restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio557691_track_types, R.array.Audio557691_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio557691_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme until the swatch callback supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * before every show. Id 2 is the track-info dialog and id 3 the progress dialog shown while
     * metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from being restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and discards
                        // the dialog, so the next request builds a fresh one.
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

    /**
     * Share is pinned as always shown with its icon, or removed. The refresh item is kept only
     * when refreshNeeded, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the service reference, so code running later
     * sees no service.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle entries leave consumed false, so they are also passed to super; repeat entries act
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
            }
            break;

            // Share text: the service's now-playing text plus the URL for a remote item; else the
            // list's current item; else the station name.
            case R.id.share: {
                String extraText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        extraText += getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    extraText = buildNowPlayingText(current);
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(sendIntent);
                consumed = true;
            }
            break;

            // The scroll position is saved before expanding so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position and player state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        resumingFromRetain = false;
    }

    /**
     * Fills the dialogs just before they are shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Each section (artist, album, year, stream, description) shows with its heading and
            // divider when its text is non-empty and is hidden otherwise.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView metadataView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (metadataView != null) {
                        // An empty title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        metadataView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll is applied through post, so it runs after the new
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            }
            break;
            // Starts the fetch for pendingItem. Live streams use MetadataFetchTask on the URL
            // unless it equals lastBadHtml, in which case empty metadata is shown at once. Assets
            // open a file descriptor under the list's folder, and other items use
            // AudioMetadataTask. The task is stored in metadataTask so cancel and onDestroy can
            // stop it.
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    boolean liveStream = (item.type.isLiveStream());
                    if (liveStream) {
                        boolean newHtml = isNewHtml(item.url);
                        if (!newHtml) {
                            showTrackInfo(item, TrackMetadata.empty());
                            return;
                        }

                        pendingItem = item;
                        Audio557691LoadCallback listener = new Audio557691LoadCallback(this, item);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        this.metadataTask = metadataTask;

                        metadataTask.execute(new String[]{item.url});

                    } else {
                        pendingItem = item;
                        Audio557691TrackInfoCallback listener = new Audio557691TrackInfoCallback(this, item);

                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String audioFile = item.url;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Example: folder music and file a.mp3 give music/a.mp3, while a
                                // null or empty folder leaves a.mp3.
                                String assetPath = (audioFolder == null || "".equals(audioFolder)) ? audioFile : audioFolder + "/" + audioFile;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException e) {

                                e.printStackTrace();

                                // When the asset cannot be opened, the item's own info is shown
                                // through the posted runnable.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio557691ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            AudioMetadataTask audioTask = new AudioMetadataTask(listener);
                            metadataTask = audioTask;
                            audioTask.execute(new String[]{item.url});
                        }
                    }

                } else if (handler != null) {
                    // With no pending item, the error runnable is posted.
                    handler.post(new Audio557691TrackInfoErrorRunnable(this));
                }

            }
            break;
        }
    }

    /**
     * Checks the submenu entry that matches the current modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from ensureStoragePermission and name the sound type; a granted first
     * result sets the sound for the saved row. Other codes go to super, and the pending pair is
     * cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        boolean handled = false;

        switch (requestCode) {
            case 1: {
                handled = true;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                handled = true;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                handled = true;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion and SAVED a load with a 24-hour maximum
     * age, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio557691_PlaylistManager.readStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including the spelling of LastBad7Html. The scroll
     * offset is taken from the live view only while the info dialog shows; otherwise none is
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding to AudioService is skipped while a connection is up or pending; the intent
        // carries the START action and player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent =
                    new Intent(
                            "com.lantavel.shakira.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            intent
                    .putExtra(
                            "com.lantavel.shakira.extra.PLAYER_TYPE",
                            0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Receivers go through LocalBroadcastManager, so they receive only broadcasts sent within
        // this app's process.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.lantavel.shakira.broadcast.STATE_CHANGED");

            filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Connections arrive asynchronously, so this usually shows the idle controls until
        // onServiceConnected refreshes them.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the sync
     * task, unbinds, unregisters receivers, and drops cached views so they are looked up again
     * after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio557691_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        unbindService(cacheServiceConnection);
        // The audio connection is unbound only when connected; both flags then reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A -1 swatch leaves the controls background alone; primaryColor goes to applyThemeColors,
     * where -1 again means the colour comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the SetRingtoneService RINGTONE_SET and ERROR actions; its onReceive only
     * compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.shakira.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the staged playlist, NOT_LOADED
     * falls back to expanding from resources, and ERROR hides the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action =
                    intent.getAction();

            if ("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service had no list or our old one is worked out before playlist is
                // replaced, because the comparison needs the old list.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playlistsMatch = true;
                    }
                }

                // Saved modes are read before the swap and applied to the new list, so the user's
                // choices outlive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList =
                        Audio557691_PlaylistManager
                                .getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to the file at once.
                    savePlaylist();

                    // A service that had no list, or our previous list, now gets the new one.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this list, the time label blinks.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playlistsMatch = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList =
                        Audio557691_PlaylistManager
                                .getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when no list was staged.
                hideRefreshSpinner();

            } else if ("com.lantavel.shakira.Audio557691.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws on a name that matches no status.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing with any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring every one of them unless the
     * service holds our list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent
                        .getStringExtra("com.lantavel.shakira.extra.STATE");

                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: show the new title and the pause button, stop blinking and zero
                    // the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // Playing: a full refresh, which also restarts the progress poller.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused: show play and blink the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;

                    // Stopped: zero the display and blank the title unless it already shows
                    // no_track.
                    case Stopped: {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the active row's appearance
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent
                            .getIntExtra(
                                    "com.lantavel.shakira.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a real text is blanked when the service is stopped
                // and the title is not no_track, so a stopped player keeps an empty title.
                String text = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the current playback on a
     * background thread, reading the activity's fields through owner. It returns Boolean true when
     * any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio557691 owner;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Boolean result = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService =
                            owner.audioCacheService;

                }

                return result;
            }

            boolean useMediaCache = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            // Without a service only the file checks run.
            if (owner.audioService == null) {
                int count = owner.playlist.size();
                for (int ix = 0; ix < count; ++ix) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item =
                            owner.playlist.getItem(ix);

                    if (item == null) {
                        continue;
                    }

                    String url = item.url;
                    boolean isCached =
                            owner.audioCacheService.hasItem(url);

                    if (isCached) {
                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(url);

                        // A record marked saved whose file is gone, or any saved record while
                        // media caching is off, is marked unsaved. Example: caching off and a
                        // saved record leave itemIsCached false, so setItemSaved(url, false) runs
                        // and result becomes true.
                        if (cacheItem.saved) {
                            boolean itemIsCached = false;
                            if (useMediaCache && owner.hasCachedFile(cacheItem.fileName)) {
                                itemIsCached = true;
                            }

                            if (!itemIsCached) {
                                owner.audioCacheService.setItemSaved(url, false);

                                result = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded record becomes saved when its file exists and is reset
                            // to NONE otherwise; either way result becomes true.
                            boolean itemIsCached = false;
                            if (useMediaCache && owner.hasCachedFile(cacheItem.fileName)) {
                                itemIsCached = true;
                            }

                            if (itemIsCached) {
                                owner.audioCacheService.setItemSaved(url, true);
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            result = true;
                        }
                    }
                }
            } else {
                // The current item is compared only when the service holds our list.
                boolean playlistsMatch =
                        owner.playlist
                                .isSameAs(owner
                                        .audioService
                                        .getPlaylist());

                AudioItem currentItem;

                if (playlistsMatch) {
                    currentItem = owner
                            .audioService
                            .getCurrentItem();
                } else {
                    // When the lists differ, AudioItem.empty() is used as the current item, and
                    // the status update below also requires playlistsMatch.
                    currentItem = AudioItem.empty();
                }

                int count = owner.playlist.size();
                for (int ix = 0; ix < count; ++ix) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item =
                            owner.playlist.getItem(ix);

                    if (item == null) {
                        continue;
                    }

                    String url = item.url;
                    boolean isMatch =
                            AudioItem.areSame(item, currentItem);

                    boolean isCached =
                            owner.audioCacheService.hasItem(url);

                    if (isCached) {
                        CacheItem cacheItem =
                                owner.audioCacheService.getItem(url);

                        if (cacheItem.saved) {
                            boolean itemIsCached = false;
                            if (useMediaCache && owner.hasCachedFile(cacheItem.fileName)) {
                                itemIsCached = true;
                            }

                            if (!itemIsCached) {
                                owner.audioCacheService.setItemSaved(url, false);

                                result = true;
                            }

                        } else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED) {

                            boolean itemIsCached = false;
                            if (useMediaCache && owner.hasCachedFile(cacheItem.fileName)) {
                                itemIsCached = true;
                            }

                            if (itemIsCached) {
                                owner.audioCacheService.setItemSaved(url, true);
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued records are downloaded when auto-download is on and the item
                        // allows it; a record shown as playing or streaming that is not the
                        // service's current track is set to STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.download(item.url);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!playlistsMatch || !isMatch) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                result = true;
                            }
                        }
                    }
                    // The service's current track gets STREAMING, PLAYING or PAUSED from the live
                    // service; a stopped service leaves the record unchanged.
                    if (isMatch && playlistsMatch) {
                        boolean updateCacheItem = false;

                        CacheItem.CacheState state = CacheItem.CacheState.NONE;

                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }

                            updateCacheItem = true;

                        } else if (owner.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                            updateCacheItem = true;
                        }

                        if (updateCacheItem) {
                            owner.audioCacheService.setItemStatus(url, state);

                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean itemsUpdated =
                    (Boolean) result;

            // Redraws only when the task was not cancelled and some record changed.
            if (!isCancelled() && itemsUpdated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
