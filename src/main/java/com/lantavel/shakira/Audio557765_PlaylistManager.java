/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * all acting on one playlist held in a static field. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through the static is/get
 * helpers. Outcomes go out as local broadcasts. A load reads a stored playlist, rejects it if it
 * is too old, and hands it to AudioService. An expand builds a fuller playlist from four
 * string-array resources and can then save it. Cancel requests are caught in onStartCommand on the
 * main thread and set flags that the worker checks after each step.
 */
package com.lantavel.shakira;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557765_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.lantavel.shakira.Audio557765.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.lantavel.shakira.Audio557765.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.lantavel.shakira.Audio557765.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lantavel.shakira.Audio557765.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.shakira.Audio557765.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.lantavel.shakira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lantavel.shakira.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY = "STATUS";
    private static final String PREFS_NAME = "com.lantavel.shakira.Audio557765.PlaylistManager";
    /**
     * Default max age for a load intent that has no max-age extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final long WAIT_A_DAY_MILLISECONDS = 86400000;
    /**
     * Static, so it outlives any one service instance and is what the static getter, ACTION_SAVE
     * and ACTION_EXPAND all read.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so that onStartCommand and onDestroy can reach a running load
     * and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    public Audio557765_PlaylistManager() {
        super("Audio557765_PlaylistManager");
    }

    /**
     * Builds an explicit intent addressed to this service class for loading the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio557765_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the saved playlist never goes stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A new loader is made for each load, replacing any earlier one, so cancellation always
        // targets the current load.
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long timeSinceCreation = now - playlistStore.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds the limit and the result is STALE. A negative age (timestamp
                    // in the future) is also treated as stale. A maxAge of zero or less skips the
                    // check entirely.
                    if (maxAgeMilliseconds > 0 && (timeSinceCreation < 0 ||
                        timeSinceCreation > maxAgeMilliseconds)) {
                        // The playlist stays null here, so the caller sends PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, returning UNKNOWN when no status has been written yet. Mode 0 is
     * MODE_PRIVATE. valueOf throws IllegalArgumentException if the stored text is not an enum
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The same text as PREFS_NAME, followed by a period.
     */
    public static String getPrefsNamePrefix() {
        return "com.lantavel.shakira.Audio557765.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, ends as ERROR_SAVING plus an error broadcast;
        // the broadcast omits the filename when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The status is SAVING while this loader runs, which stops onDestroy from cancelling
            // it part-way through a write.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;
            try {
                playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first and then persists it, so status readers in this process and readers
     * of the prefs agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // any following broadcast sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Every failure shares one action; receivers tell failures apart by EXTRA_STATUS, taken from
     * the current status. The filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus dbStatus = getStatus(wrapper);
        // EXPANDING counts as loading, and isSaving counts it as saving too, since an expand can
        // end in a save.
        return dbStatus == PlaylistStatus.LOADING || dbStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus dbStatus = getStatus(wrapper);
        return dbStatus == PlaylistStatus.SAVING || dbStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast helper depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so an in-progress write is not aborted.
        // Otherwise a pending or running load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistStore != null &&
                (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, so intents are handled strictly
        // one after another in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long defaultMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, WAIT_A_DAY_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, defaultMaxAgeMilliseconds);
                // Cancellation is tested before the null result, because a cancelled load also
                // returns null. An expander left on this instance by an earlier cancelled expand
                // also counts as a cancellation.
                if (this.cancelled ||
                        (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist == null) {
                    // Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes, which receivers tell
                    // apart through EXTRA_STATUS.
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(playlistNotLoaded);
                } else {
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist already see the new one.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on whatever playlist the last load, expand or setCurrentPlaylist
                // left in the static field.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // All four extras must name string-array resources; a missing one defaults to 0,
                // and getStringArray(0) throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename does not: !"".equals(null) is
                // true, so when the flag is set savePlaylist receives null and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this intent started stops the expansion before any
                // resources are read.
                if (cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // The playback state is copied onto the expander so the expanded
                            // playlist keeps the position, shuffle mode and repeat mode.
                            expander.position = playlist.position;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.position = playlist.position;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than a success.
                if (expander != null && expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the static field is replaced
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null, leaving the expanded playlist null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist as it stands now; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation of any
            // pending loader or expander.
            this.stopSelf();
        }
        // The superclass still queues the cancel intent; onHandleIntent ignores it when it reaches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
