/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, using an AudioCacheService for downloads and cached files. onCreate either builds
 * the playlist directly from resource arrays or asks the playlist manager service to load or
 * expand it. In the second case the result arrives through PlaylistManagerReceiver, which swaps in
 * the new playlist and syncs it with the audio service. onStart binds both services and registers
 * the local broadcast receivers, and onStop unbinds and unregisters them, so bindings and
 * receivers exist only between those two callbacks. Playback state comes back from the service as
 * local broadcasts, which update the seek bar, the time labels, the play/pause buttons and a
 * current-time label that blinks while paused. Per-track context menu actions set sounds after
 * permission checks, share text, manage cached downloads and open a track-info dialog that
 * background metadata tasks fill.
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
 * Acts as the click listener for the playback control buttons, and as the adapter's row-click and
 * context-menu callback. In each menu entry, the group id names the action and the item id carries
 * the playlist index.
 */
public class Audio557775 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog id used with showDialog, onCreateDialog and onPrepareDialog. It must differ from
     * DIALOG_GET_TRACK_INFO_PROGRESS (3), which is declared further down.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Codes 1 to 3 serve two purposes: they are the soundType argument of setSoundWithPermission,
     * and they are the permission request code. onRequestPermissionsResult uses them to map a
     * grant back to the matching RingtoneManager type.
     */
    private static final int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int SET_ALARM_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen.
     * onActivityResult uses it to pick out the return from that screen.
     */
    private static final int CHANGE_SETTINGS_PERMISSION = 50;

    /**
     * Menu group ids that encode the chosen action. onContextItemSelected switches on the group id
     * and reads the track index from the item id.
     */
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ITEM_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_GROUP_TRACK_INFO = 6;

    /**
     * onCreateItemContextMenu repeats the values 11, 12, 13, 16, 17, 18 and 19 as literals, so
     * changing a value here also means changing the matching literal there.
     */
    private static final int CONTEXT_MENU_ITEM_GROUP_SAVE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_GROUP_SAVE = 12;
    private static final int CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_ITEM_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_ITEM_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the max age sent with a LOAD request, except
     * when onCreate passes 0.
     */
    private static final long REFRESH_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * One shared instance for all activities of this class. Only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not resolved yet. onCreate fills it from StationNames.getDefaultStationId, and the
     * share actions use the resulting station name as fallback text when nothing better is found.
     */
    int defaultTitleId = -1;

    private static boolean firstLaunch = true;
    private int toolbarColor;
    /**
     * Together with pendingItemIndex, carries a sound request across the permission dialog, the
     * system permission prompt and the settings screen. -1 means nothing is pending, and each
     * outcome path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set in onServiceConnected. bindRequested stops a second bindService call
     * while a bind is in flight. onStop clears both after unbinding, so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the animation once the item is found. The flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Flipped by each run of the blinker runnable. It records the visibility to apply on the next
     * tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity. Metadata callbacks post dialog work
     * through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Keeps the refresh menu action. It is true when the playlist is expandable, and it is saved
     * in instance state.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. It can be replaced by the service's instance when the two
     * are the same list (see onServiceConnected) or by a newly loaded one from the playlist
     * manager.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, either when the service connects or when the list is refreshed, whichever has a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheNotifier;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Whether the track resources need expanding by the playlist manager, as opposed to being
     * built in place. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * True while the track-info dialog is meant to be open. The OK and cancel handlers of that
     * dialog clear it, and it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    
    /**
     * These views are looked up lazily by their setters. onStop nulls seekBar and trackTitleView
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * When the audio service connects, this pulls the service out of the binder, refreshes the UI,
     * reconciles which playlist instance both sides use, and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder localBinder = (ServiceBinder)service;
            // serviceReference.get() may yield null, which is why the code below checks
            // audioService again before using it.
            audioService = (AudioService)(localBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // Restarts the paused-time blink when the service is already paused on this
                // playlist, for example after returning to the screen.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that is the same list, the
                    // activity adopts the service's instance so both share one current index and
                    // player state. If the service's playlist is a different non-empty list,
                    // nothing is pushed and the service keeps it.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service had no playlist or an empty one, so it receives this
                        // activity's playlist, with autostart turned off.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // Autoplay runs here because a playTrackAt call that happened before
                    // connection would have found audioService null. An explicit track wins over
                    // playFirstPending, and both are cleared so the play happens once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrackAt(0);
                        playFirstPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * When the cache service connects, this points it at the shared cache file, merges this
     * screen's older cache file into it, and then starts CacheSyncTask to reconcile the cache
     * records with the playlist.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder localBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(localBinder).serviceReference.get();
            cacheBound = true;
            String filename = "audio_cache.dat";
            // The current filename is set before merging, so the entries from
            // "Audio557775_cache.dat" are merged into "audio_cache.dat".
            audioCacheService.setCurrentFilename(filename);
            audioCacheService.mergeAndDeleteCache("Audio557775_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference. onStop cancels
            // the task and drops it.
            cacheSyncTask.activity = Audio557775.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // cacheNotifier is cleared along with the flag. audioCacheService itself keeps its
            // last value, so null checks on it alone do not show that the service is disconnected.
            cacheBound = false;
            cacheNotifier = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The visibility is set from the old flag value and then the flag is flipped.
                // Because titleBlinkOn starts false, the first tick hides the label, the second
                // shows it, and so on.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position. It reposts itself every
     * 1000 ms only while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int primary) {
        // -1 means no swatch background. The controls keep their color and toolbarColor keeps its
        // previous value.
        if (background != -1) {
            toolbarColor = background;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A primary of -1 makes applyThemeColors derive the accent from the toolbar theme instead.
        applyThemeColors(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557775_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service only if it is not bound and no bind is pending. The START action
        // with player type 0 lets the service know how it was started.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.lantavel.shakira.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. onStop unbinds it unconditionally, which
        // keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls every one, so each start cycle registers exactly one instance of each
        // receiver.
        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service. AudioServiceReceiver handles state,
            // position, now-playing text and error actions.
            final IntentFilter filter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.shakira.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService, which setRingtoneForItem starts.
            final IntentFilter filter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Outcomes of LOAD, EXPAND and SAVE requests sent to the playlist manager service.
            // PlaylistManagerReceiver handles them.
            final IntentFilter filter = new IntentFilter("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with whatever the service state is at this moment. If the
        // service is not connected yet, this resets them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist only for expandable playlists, and only when the manager is not
        // already saving or expanding, so a save does not overlap a running job.
        if (playlistExpandable && !Audio557775_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancels the cache reconciliation so it does not keep touching the services after
            // they are unbound. Its onPostExecute skips the list redraw when cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(audioCacheConnection);
        // The audio service is unbound only if it was bound. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drops cached views. updatePlaybackUi re-finds the seek bar, and a null trackTitleView
        // lets the next update take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any deferred start, so a restarted screen does
        // not show a stale spinner.
        stopRefreshAnimation();
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings check, so this returns true. From M
        // on, it asks Settings.System.canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Sets a sound after making sure storage write permission is granted. It first records the
     * request in the pending fields so later callbacks can resume it. If permission is missing and
     * a rationale is due, a confirm dialog is shown first. If permission is missing with no
     * rationale, the system prompt is shown directly. If permission is granted, the sound is set
     * at once. Example: ringtone for row 4 with permission granted leads to setRingtoneForItem(4,
     * TYPE_RINGTONE) and clears the pending fields.
     */
    private void setSoundWithPermission(final int soundType, final int index) {
        pendingRequestCode = soundType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code comes from the pending field, which
                                        // holds soundType, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio557775.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    // Declining, any other button, or dismissing the dialog all
                                    // clear the pending request, so a later result cannot act on
                                    // it.
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The soundType is used as the request code. The pending fields stay set until
                // onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Maps codes 1, 2 and 3 to RingtoneManager types. Any other code sets nothing, but the
            // pending fields are still cleared.
            switch (soundType) {
                case SET_RINGTONE_PERMISSIONS_REQUEST:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSIONS_REQUEST:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSIONS_REQUEST:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request, then asks the user before opening the system screen that grants
     * write-settings access to this package. onActivityResult with CHANGE_SETTINGS_PERMISSION
     * checks the grant and retries setSoundWithPermission with the stored values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int index) {
        pendingRequestCode = soundType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lantavel.shakira"));
                                startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the stored request, because no
                                // settings screen will return a result for it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and that the
     * index is valid. It then refuses live streams, and refuses ringtones on devices without
     * telephony. Otherwise it hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failure shows its own toast.
     */
    private void setRingtoneForItem(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Every caller in this class
     * passes one of the three handled types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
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
     * Builds "title (artist, album, year)", leaving out missing parts and any empty brackets.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". For a
     * remote item the URL is then appended after a space. With no title, the URL alone is used.
     * The result is wrapped in the listening_to string resource.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        // Album and year are each prefixed with ", " only after an earlier part,
                        // so no leading comma appears when the artist is missing.
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlaying = title;

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if (url != null) {
                    if (url.length() > 0) {
                        nowPlaying = item.url;
                    }
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Uses the saved preference first. loadSavedRepeatMode returns null only when getPrefs returns
     * null, and otherwise gives the stored mode or OFF when nothing is stored. The playlist, the
     * service and OFF are fallbacks only for that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is sent with the
     * request: onCreate passes 24 hours, or 0 when track info may need restoring. The receiver's
     * LOADED and NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.lantavel.shakira.Audio557775.PlaylistManager.action.LOAD", null, this,
                Audio557775_PlaylistManager.class);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557775_playlist.json");
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void restoreListPosition() {
        // Reads the "listIndex" written by saveListPosition from the activity-private preferences.
        // It defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Starts playback of one row. It marks the row current, reads the item from the adapter,
     * pushes this playlist to the service, and sends the play action with TRACK_INDEX. Nothing
     * happens if the adapter has no item there or the service is not connected.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", index);
            // startService is used alongside binding so playback can continue after onStop
            // unbinds.
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind it, and
            // onServiceConnected refreshes the UI when it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            final String event = getAnalyticsEventName();
            final String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id is the playlist index and the group id is the action, as set up in
     * onCreateItemContextMenu. Handled groups return true. An index of -1 or an unknown group
     * falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
            int index = item.getItemId();
            if (index != -1) {
                    int groupId = item.getGroupId();
                    switch (groupId) {
                        // Each set-sound group first checks that its kind of sound is allowed. If
                        // the app can write system settings, it goes to the storage-permission
                        // step. Otherwise it first sends the user to the write-settings screen,
                        // and that screen's result resumes the same request.
                        case CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE: {
                            if (ringtoneAllowed) {
                                if (canWriteSettings()) {
                                    setSoundWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST, index);
                                } else {
                                    requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST, index);
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND: {
                            if (notificationAllowed) {
                                if (canWriteSettings()) {
                                    setSoundWithPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
                                } else {
                                    requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND: {
                            if (alarmAllowed) {
                                if (canWriteSettings()) {
                                    setSoundWithPermission(SET_ALARM_PERMISSIONS_REQUEST, index);
                                } else {
                                    requestWriteSettingsPermission(SET_ALARM_PERMISSIONS_REQUEST, index);
                                }
                            }
                            break;
                        }
                        // Shares the chosen track's text through an ACTION_SEND chooser. The
                        // station name is used when the built text is empty. A missing playlist or
                        // item shows a toast and starts no activity.
                        case CONTEXT_MENU_ITEM_GROUP_SHARE: {
                            if (shareAllowed) {
                                Intent intent = null;
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(index);
                                    if (selectedItem != null) {
                                        String sharedText = buildNowPlayingText(selectedItem);
                                        if (sharedText.length() == 0) {
                                            sharedText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleId));
                                        }
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                    } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_TRACK_INFO: {
                            if (playlist != null) {
                                final AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    // The item is kept in pendingInfoItem. Showing the progress
                                    // dialog triggers onPrepareDialog, which starts the metadata
                                    // task for it.
                                    pendingInfoItem = selectedItem;
                                    showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                                }
                            }
                            break;
                        }
                        // Download-then-play, only for downloadable items that are not live
                        // streams. It prepares a PendingIntent that plays this index through the
                        // audio service with the playlist id, the manager's action prefix and the
                        // title, and nests a second PendingIntent that reloads the saved playlist.
                        // The cache service fires it when the download completes.
                        case CONTEXT_MENU_ITEM_GROUP_SAVE_AND_PLAY: {
                            if (playlist != null) {
                                final AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null
                                        && selectedItem.isDownloadable()
                                        && !selectedItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own id from IdGenerator.
                                    // PendingIntents with equal intents and the same request code
                                    // are treated as one, and extras do not count toward that
                                    // equality.
                                    final int requestId = IdGenerator.nextId();
                                    final Playlist currentPlaylist = playlist;
                                    final String title = selectedItem.title;
                                    Intent playServiceIntent = new Intent("com.lantavel.shakira.audio.action.PLAY", null, this, AudioService.class);
                                    playServiceIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", index);
                                    playServiceIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playServiceIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playServiceIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX", Audio557775_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playServiceIntent.putExtra("com.lantavel.shakira.extra.TITLE", title);
                                    }
                                    final Intent load = Audio557775_PlaylistManager.createLoadIntent(this, "Audio557775_playlist.json");
                                    playServiceIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
                                    final PendingIntent serviceIntent = PendingIntent.getService(this, requestId, playServiceIntent, 0);
                                    if (serviceIntent != null) {
                                        // A bound cache service is called directly. Otherwise the
                                        // DOWNLOAD action with AUTOPLAY true and the play
                                        // PendingIntent is sent to start the service.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(selectedItem.url, false, true, serviceIntent);
                                        } else {
                                            Intent download = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("com.lantavel.shakira.extra.FROM_URI", selectedItem.url);
                                            download.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
                                            download.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", serviceIntent);
                                            startService(download);
                                        }

                                        final String event = getAnalyticsEventName();
                                        final String activity = getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Downloads without autoplay. It uses the same downloadable, not-live
                        // check and the same choice between a direct call and a start intent.
                        case CONTEXT_MENU_ITEM_GROUP_SAVE: {
                            if (playlist != null) {
                                final AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null
                                        && selectedItem.isDownloadable()
                                        && !selectedItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        Intent download = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.lantavel.shakira.extra.FROM_URI", selectedItem.url);
                                        download.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
                                        startService(download);
                                    } else {
                                        audioCacheService.download(selectedItem.url);
                                    }
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD: {
                            if (playlist != null) {
                                // Cancelling needs the bound cache service. With no cache service,
                                // the selection does nothing.
                                if (audioCacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(index);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.url);
                                    }
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_DELETE_FROM_CACHE: {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    // Removes the cached file through the bound service when
                                    // available, or otherwise through a DELETE start intent
                                    // carrying the URL.
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lantavel.shakira.extra.FROM_URI", selectedItem.url);
                                        startService(intent);
                                    } else {
                                        audioCacheService.deleteCachedFile(selectedItem.url);
                                    }
                                }
                            }
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_PLAY:
                        case CONTEXT_MENU_ITEM_GROUP_PLAY_STREAM:
                        {
                            playTrackAt(index);

                            final String event = getAnalyticsEventName();
                            final String activity = getActivityTitleForAnalytics();
                            break;
                        }
                        case CONTEXT_MENU_ITEM_GROUP_PAUSE:
                            // Pause and stop act only when this playlist is the service's and the
                            // chosen row is its current track. This keeps a menu on another row
                            // from stopping unrelated playback.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        case CONTEXT_MENU_ITEM_GROUP_STOP:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        // For the current track of the service's playlist, this seeks to 0 and
                        // also zeroes the cached size. For any other row, only the cached size is
                        // zeroed, and only when the cache service exists. The list is redrawn when
                        // something changed.
                        case CONTEXT_MENU_ITEM_GROUP_RESET_POSITION: {
                            boolean invalidate = false;
                            if (audioService != null && playlist != null) {
                                final boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                                if (isPlaylistCurrent && playlist.isCurrentIndex(index)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemSize(playlist.getUrl(index), 0);
                                    }
                                    invalidate = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUrl(index), 0);
                                    invalidate = true;
                                }
                                if (invalidate) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }
                    return true;
                }

        return super.onContextItemSelected(item);
    }

    // Shows the current time steadily again
    private void stopTitleBlink() {
        // The blink is stopped only when the time view exists, and the view is then left visible
        // so it does not freeze in its hidden phase.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Fills the track-info fields from loaded metadata. TrackMetadata.empty() is compared by
     * reference and counts as no metadata. With metadata, the stream's song title goes below the
     * item title after a blank line; for example "Radio" and "Hit" give "Radio", a blank line,
     * then "Hit". A five-line status block is also built. Artist, album and year are set to empty
     * in every case.
     */
    private void applyTrackInfo(final AudioItem item, final TrackMetadata loadedItem) {
        String shoutcast;
        if (loadedItem != null && loadedItem != TrackMetadata.empty()) {
            String linefeed = System.getProperty("line.separator");
            if (loadedItem.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + linefeed + linefeed + loadedItem.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 is shown as offline, and any other value as online.
            String status = getString(loadedItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, loadedItem.currentListeners, loadedItem.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, loadedItem.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, loadedItem.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, loadedItem.bitrate);
            shoutcast = status + linefeed;
            shoutcast = shoutcast + listeners + linefeed;
            shoutcast = shoutcast + peakListeners + linefeed;
            shoutcast = shoutcast + maxListeners + linefeed;
            shoutcast = shoutcast + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Static entry points that let the callback and runnable classes reach this instance's fields.
     * The reset helpers also return the cleared value so they can be used inside expressions.
     */
    static void showTrackInfo(Audio557775 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScroll(Audio557775 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio557775 audio) {
        audio.pendingInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio557775 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * The task and pending item are cleared at once, so a later cancel or save does not see them.
     * The dialog work is posted to the handler's thread. removeDialog makes the progress dialog be
     * re-created the next time it is used.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata loadedItem) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    applyTrackInfo(item, loadedItem);
                    // The scroll is reset before showDialog so onPrepareDialog scrolls a new
                    // dialog to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    canFetchMetadata(item.url);
                }
            });
        }
    }

    // Metadata is only fetched for a URL that did not fail before
    private boolean canFetchMetadata(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(final String path) {
        // True only when the cache service exists and the resolved file for a non-empty path
        // exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Points the service at targetPlaylist. If the service holds another instance of the same
     * list, the target's current index is first aligned with the track the service is actually
     * playing. If the service holds a different list, the method returns without pushing anything.
     * If the service holds no list, the target is pushed directly.
     */
    private void syncServicePlaylist(final Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's own index is unset or no longer matches its current item,
                    // the item is searched in the target, first as an item and then by URL.
                    // Example: the service's index says 2 but it plays the item at 3, so indexOf
                    // finds 3.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioCurrent = audioService.getCurrentItem();
                        if (audioCurrent != null) {
                            index = targetPlaylist.indexOf(audioCurrent);
                            if (index == -1) {
                                index = targetPlaylist.indexOfUrl(audioCurrent.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the target so list rows can show it
                // after the swap.
                targetPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so quick successive messages replace the text
            // instead of queueing separate toasts.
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
     * With color -1, the accent comes from the toolbar theme's primary color. If the theme
     * attribute cannot be resolved, accentColor keeps its earlier value. The secondary color is
     * derived from the accent through the same theme. Transport buttons and time texts use the
     * accent, and the shuffle and repeat indicators start with the secondary color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is not found, so the text still survives in instance
     * state.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Cancels any running metadata task and drops references before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keeps the share action as an always-visible icon, or removes it. Keeps the refresh item only
     * when needRefreshAction is true. A refresh start that was deferred earlier runs here, once
     * the item exists.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and false. Its behavior is defined in the
        // base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. An expander with this screen's name, modes and id, without tracks added here, is
     * first published as the loaded playlist. The refresh spinner starts, and the EXPANDED or
     * ERROR_EXPANDING handling stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lantavel.shakira.Audio557775.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557775_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio557775/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio557775_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557775_track_files);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557775_track_titles);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557775_track_descriptions);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557775_track_types);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557775_playlist.json");
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Enables the seek bar only when this playlist is the service's. In that case it copies the
     * duration, position and times, refreshes the title if allowed, schedules progress updates
     * while playing, and installs a seek listener. Otherwise it resets the controls to no_track
     * and redraws the list. The seek bar is looked up again on each call because onStop nulls it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enable = false;
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    enable = true;
                }
            }
            seekBar.setEnabled(enable);
            if (enable) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no status was set, or the status is the no_track placeholder. This keeps a
                    // title set by a broadcast from being overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String progressText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progressText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    final int duration = audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's.
                        // Dragging still updates the time label otherwise.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * OFF shows the plain icon with the secondary color. ONE_TRACK shows the repeat-one icon with
     * the accent. ALL_TRACKS shows the plain icon and ends tinted with the accent by the filter
     * applied after the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the secondary color. SHUFFLE keeps the current
     * drawable and tints it with the accent.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the local playlist and shuffles it. The service's playlist is then
     * shuffled only if its order differs from the local one. When both fields point at one
     * instance, it has the same order, so it is not shuffled twice. The mode name is stored under
     * PLAYLIST_MODE with a synchronous commit, and the toast appears only when a message is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist. Exactly one of
        // the two buttons is visible afterwards.
        final boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else, because onStart registers every receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio557775_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station id is resolved only once, while the field still holds -1.
        if (defaultTitleId == -1) {
            defaultTitleId = StationNames.getDefaultStationId(this);
        }
        boolean mightNeedTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info state. mightNeedTrackInfo becomes true if the dialog was
            // open or a fetch was pending, which makes the playlist load below skip the max-age
            // window.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mightNeedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                mightNeedTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // An explicit track to play once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already loading: an expandable playlist is requested from the
        // manager, with max age 24 h, or 0 if track info might need restoring. A plain playlist is
        // built here from the resource arrays and shown at once.
        if (!Audio557775_PlaylistManager.isLoading(this)) {
            boolean isExpandable = Playlist.isExpandable(this, R.array.Audio557775_track_types, R.array.Audio557775_track_files);
            playlistExpandable = isExpandable;
            if (isExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !mightNeedTrackInfo ? REFRESH_INTERVAL_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio557775/playlist_11";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio557775_track_files,
                        R.array.Audio557775_track_titles,
                        R.array.Audio557775_track_descriptions,
                        R.array.Audio557775_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist. On a fresh start
            // the flags are computed here, and after recreation they come from saved state. The
            // spinner restarts if an expand is running.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio557775_track_types, R.array.Audio557775_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            if (Audio557775_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here must match the ones read in onCreate exactly, including
        // "LastBad7Html".
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing and its view exists.
        // Otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    final int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The manager takes the playlist through the static setLoadedPlaylist slot, so the slot must
     * be set before the SAVE intent is sent. The intent carries only the filename.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lantavel.shakira.Audio557775.PlaylistManager.action.SAVE", null, this, Audio557775_PlaylistManager.class);
        intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557775_playlist.json");
        Audio557775_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same list as this screen, including when it is
        // paused or stopped. Most UI paths use this as the test for "this playlist is active".
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the modes, separate from the activity-private file that
        // holds the list position.
        return getSharedPreferences("com.lantavel.shakira.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The stored name must match a ShuffleMode constant; valueOf throws
            // IllegalArgumentException otherwise.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Runs once per dialog id until removeDialog. The track-info view is kept in a field so
     * onPrepareDialog and onSaveInstanceState can reach it. Cancelling the progress dialog cancels
     * the running task and removes the dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(Audio557775.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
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
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause, so restoreListPosition finds
        // them later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter the first time, with this activity as the click, context-menu and owner
     * callback, and afterwards swaps the playlist into it. It then restores the scroll. Pending
     * autoplay runs only when the service is stopped, or paused on a different list, so it does
     * not interrupt current playback. The pending flags are consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557775);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, for example with an empty list,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
            // Marks that a configuration-change retain is in progress. onPause resets the flag.
            retainingConfig = true;
            return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expand, SAVED reloads with the 24-hour max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio557775_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_INTERVAL_MILLISECS);
            }
        }
    }

    /**
     * The track-info text shown by the dialog. applyTrackInfo fills it, onPrepareDialog reads it,
     * and it is saved across recreation. The fields are package-visible so the static helpers and
     * callbacks can reach them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * pendingInfoItem is the item whose info is being fetched, and infoTask is that fetch. Both
     * are null when no fetch runs.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * A URL whose metadata fetch is recorded as failed. canFetchMetadata skips it. Being volatile,
     * a write on one thread is visible to reads on others.
     */
    volatile String lastBadHtml;

    int trackInfoScrollY;
    /**
     * Dialog id for the indeterminate fetch dialog. It shares the value 3 with
     * SET_ALARM_PERMISSIONS_REQUEST, but the two are used in separate id spaces.
     */
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Runs on every showDialog call. For the info dialog, it shows each section only when its text
     * is non-empty and restores the scroll. For the progress dialog, it starts the right metadata
     * task for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A section's heading, line and text are shown or hidden together, so a missing artist
            // leaves no empty heading.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistArrow = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistArrow != null) {
                        artistArrow.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistArrow != null) {
                        artistArrow.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumArrow = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumArrow != null) {
                        albumArrow.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumArrow != null) {
                        albumArrow.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearArrow = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearArrow != null) {
                        yearArrow.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearArrow != null) {
                        yearArrow.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastArrow = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastArrow != null) {
                        shoutcastArrow.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                    if (shoutcastArrow != null) {
                        shoutcastArrow.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionArrow = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionArrow != null) {
                        descriptionArrow.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it happens after the dialog lays out its new
                            // text. Scrolling at once could be clamped to a shorter content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionArrow != null) {
                        descriptionArrow.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless their URL failed before. In that case
                // the dialog opens directly with empty metadata.
                if (item.type.isLiveStream()) {
                    if (canFetchMetadata(item.url)) {
                        pendingInfoItem = item;
                        final Audio557775LoadCallback callback = new Audio557775LoadCallback(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    final Audio557775TrackInfoCallback callback = new Audio557775TrackInfoCallback(this, item);
                    // Bundled assets are opened under the playlist folder when one is set.
                    // Example: folder "music" and url "a.mp3" open "music/a.mp3", and an empty
                    // folder opens "a.mp3" as is.
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoTask = task;
                        try {
                            final String url = item.url;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String trackFilename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            final AssetFileDescriptor localFile = getAssets().openFd(trackFilename);
                            task.execute(new AssetFileDescriptor[] { localFile });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio557775ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final AudioMetadataTask task = new AudioMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio557775TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shuffle entries return false so the superclass also sees them. Repeat entries return true
     * only when a playlist exists. Stop, go-to-current, refresh and share return true even when
     * they could not act.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                success = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    success = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            }
            case R.id.goto_current_track: {
                // Shows the no-current-track toast on every selection, whether or not a track is
                // playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();

                final String event = getAnalyticsEventName();
                final String activity = getActivityTitleForAnalytics();

                success = true;
                break;
            }
            case R.id.share: {
                String sharedText = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // and appends the URL for a remote current item. Otherwise it uses the playlist's
                // current item, and finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(currentItem);
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, StationNames.getName(this, defaultTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                success = true;
                break;
            }
        }
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes this playlist to the service first, then plays the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String event = getAnalyticsEventName();
                    final String activity = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it holds this playlist. Otherwise they
                // only move the local current index and redraw, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes. The repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. A
        // separate listener handles dismissal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The request code is the sound code from setSoundWithPermission. On a grant, the sound is set
     * for the stored row. The pending fields are cleared after every result, including ones passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case CHANGE_SETTINGS_PERMISSION: {

                // On return from the settings screen, write access is checked again. If it was
                // granted and a request is stored, the request is retried through the
                // storage-permission step. Otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the per-row menu with the playlist index as each item id, which onContextItemSelected
     * reads back. Ringtone needs telephony. Download, pause, stop, rewind and cache entries appear
     * only for downloadable items that are not live streams.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
            if (playlist != null && playlist.isValidIndex(index)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                            menu.setHeaderTitle(item.title);
                            menu.add(CONTEXT_MENU_ITEM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                    } else {
                            menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }
                    if (ringtoneAllowed && hasTelephony()) {
                            menu.add(CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                    }
                    if (notificationAllowed) {
                            menu.add(CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (alarmAllowed) {
                            menu.add(CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (shareAllowed) {
                            menu.add(CONTEXT_MENU_ITEM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                    }
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // These literals equal CONTEXT_MENU_ITEM_GROUP_SAVE_AND_PLAY, SAVE,
                            // CANCEL_DOWNLOAD, PAUSE, STOP, RESET_POSITION and DELETE_FROM_CACHE.
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
                    }
            }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Loads the banner into the same layout that onCreate used.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player. It
     * clears saved flags for missing files, marks found downloads as saved, and resets missing
     * downloads to NONE. When the service is connected, it also queues auto-downloads, stops stale
     * PLAYING or STREAMING states, and marks the current track's state. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio557775 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playerActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in for its current
                    // item in the comparisons below.
                    final AudioItem currentAudioItem = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String filename = item.url;
                            final boolean currentItem = AudioItem.areSame(item, currentAudioItem);
                            if (activity.audioCacheService.hasItem(filename)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    final boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemSaved(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemSaved(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playerActive || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Sets the current track's state to STREAMING, PLAYING or PAUSED. A
                            // stopped player changes nothing and does not mark the pass as
                            // changed.
                            if (playerActive && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file and saved-flag reconciliation runs,
                    // and playback states are left alone.
                    final int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.url;
                            if (activity.audioCacheService.hasItem(filename)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.saved) {
                                    final boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setItemSaved(filename, false);
                                        changed = true;
                                    }
                                } else {
                                    final CacheItem.CacheState status = cacheItem.state;
                                    if (status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    } else {
                                        final boolean exists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (exists) {
                                            activity.audioCacheService.setItemSaved(filename, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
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
        protected final void onPostExecute(Object changed) {
            // The list is redrawn only for a pass that finished without cancel and changed
            // something.
            if (!isCancelled()) {
                if (((Boolean) changed).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistCurrent = isCurrentPlaylistPlaying();
            if (!isPlaylistCurrent) {
                return;
            }
            if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
                intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, and resets the progress
                    // to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, a real title is blanked, while the no_track placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text is blanked when the service
                // is stopped and a real title is already shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.shakira.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED take the playlist from the manager's
     * static slot, apply the saved modes, sync it with the service and redraw. LOADED also saves
     * it and refreshes the controls. NOT_LOADED starts an expand, and ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistChanged = false;
            if ("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {

                    // The service is re-pointed only if it has no playlist or holds the same list
                    // as the old one. This check runs before the swap below.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playlistChanged = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        playlistChanged = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio557775_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            // If the service is paused on this list, the time blink resumes after
                            // the swap.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playlistChanged = true;
                    } else if (servicePlaylist.isSameAs(playlist)) {
                        playlistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio557775_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if (!"com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.shakira.Audio557775.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that onStart registers for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.shakira.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
