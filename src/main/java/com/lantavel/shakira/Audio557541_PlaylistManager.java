/*
 * Background service that loads, expands and saves a playlist, driven by LOAD, EXPAND, SAVE and
 * CANCEL action intents that share one action prefix. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences under "STATUS", so the static helpers can
 * report progress from any context without reaching the service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist
 * call must come first.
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

public class Audio557541_PlaylistManager extends IntentService {
    // Managing
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcasting
    private LocalBroadcastManager localBroadcaster;

    // Loading
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent; volatile because it is written on the main thread in
     * onStartCommand and read on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that CANCEL and onDestroy can mark the loader that is
     * running at that moment as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each EXPAND so that CANCEL and onDestroy can cancel an expansion in progress; it is
     * also checked after a later LOAD.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio557541_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio557541_PlaylistManager");
    }

    /**
     * Helper method which creates an intent that loads the playlist from the
     * given file regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A maximum age of 0 makes loadPlaylist accept a saved playlist of any age; an intent
        // without this extra falls back to 86400000 ms, one day.
        Intent loadIntent = new Intent("com.lantavel.shakira.Audio557541.PlaylistManager.action.LOAD", null, context,
                Audio557541_PlaylistManager.class);
        loadIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    /**
     * Load a playlist from a persistent file, specifying the maximum age in 
     * milliseconds. A maximum age of zero or less accepts any age.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // The loader is stored in the field before loading starts, so a CANCEL that arrives during
        // load can set its state.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                // Load the playlist items and the saved event set
                loader.load(this, filename);
                // If the loading has been cancelled or has failed, don't
                // create the playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check to see if the current playlist is too stale
                    long spanMillis = now - loader.timestamp;
                    // A playlist is accepted when maxAgeMillis is 0 or less, or when its age is
                    // between 0 and maxAgeMillis. For example, with the one-day default of
                    // 86400000 and a save made 90000000 ms ago, the playlist is STALE and null is
                    // returned. A timestamp later than now gives a negative span and is also
                    // treated as stale.
                    if ((maxAgeMillis <= 0) || ((spanMillis >= 0) && (spanMillis <= maxAgeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it as
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The cached playlist is too stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader that has not failed sets no status here, so it stays
                    // LOADING until onHandleIntent sees the cancel and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is not a load error: the caller gets null and broadcasts
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the saved playlist is stale, missing, failed or cancelled; the status set
        // above tells which.
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so callers need only a context. It returns
     * UNKNOWN when nothing has been saved yet. Stored values come from name(), so valueOf gets
     * back the constant that was saved.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Load the last status
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.lantavel.shakira.Audio557541.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * All action and broadcast strings used by this service begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.lantavel.shakira.Audio557541.PlaylistManager.";
    }
    
    /**
     * Static, so the playlist is shared by every instance of the service in the process and
     * remains after the service stops.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio557541_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a persistent file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the field's loader, and onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is persisted before the PLAYLIST_SAVED broadcast goes out, so receivers
                // that call loadStatus see the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we fell through, saving didn't work
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast reports ERROR_SAVING and the filename, which may be null here.
        broadcastError(filename, null);
        return;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Store a status value into the application preferences based on the 
     * given key.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // commit() writes the preference synchronously, so a loadStatus call made right afterward
        // reads the new value.
        SharedPreferences preferences = getSharedPreferences("com.lantavel.shakira.Audio557541.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, value.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Specific method to set and save the playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is what broadcastError and the PLAYLIST_NOT_LOADED broadcast report, and the
        // preference is what the static helpers read. Every status change goes through here so the
        // two stay the same.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The status extra is taken from the current field, so callers set the status before calling
     * this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) 
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first intent reaches
        // onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding which is still in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // The loader is skipped while the status is SAVING so that a save in progress is not
            // marked cancelled.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        // IntentService's onDestroy stops the worker looper, so this call comes after the cancel
        // flags are set.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles one queued intent at a time, so LOAD, EXPAND and SAVE
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Handle the intent
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lantavel.shakira.Audio557541.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel is detected through the flag, the loader's state, or an expander
                    // left over from an earlier EXPAND in this instance. In any of these cases the
                    // loaded playlist is dropped and CANCELLED_LOADING is broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled() 
                            || ((expander != null) && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Signal loading completed
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored as current before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Signal playlist not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // No file to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }  else if ("com.lantavel.shakira.Audio557541.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static current playlist; when none is set, it ends in
                // ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when missing, so callers must supply all four
                    // string array ids for getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a non-empty filename. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename))
                            && intent.getBooleanExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The cancel flag is checked before any work is done, so a CANCEL received
                    // earlier stops the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expanding so that
                                // CANCEL can reach it. Position, repeat mode, shuffle mode and
                                // last event time are copied so the expanded playlist keeps the
                                // playback state.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descr = resources.getStringArray(descrResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    expander.position = playlist.position;
                                    expander.repeatMode = playlist.repeatMode;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.lastEventTime = playlist.lastEventTime;
                                    playlist = expander.expand(files, titles, descr, types).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // A cancelled expander is checked first, so the expansion is reported as
                    // cancelled even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: AudioService gets the new playlist, it is stored as
                        // current, then PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        // Signal playlist expanded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the expanded playlist, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lantavel.shakira.Audio557541.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; when none is set, savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.lantavel.shakira.Audio557541.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lantavel.shakira.Audio557541.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, so onDestroy runs its cancel steps as well.
                stopSelf();
            }
        }
        
        // The superclass queues every intent, CANCEL included, and a CANCEL then does nothing in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
