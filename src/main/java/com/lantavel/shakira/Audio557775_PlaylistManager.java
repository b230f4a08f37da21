/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and may reject it as stale, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * report progress without a service instance. Results go out as local broadcasts. The static
 * loadedPlaylist carries a playlist from LOAD into later EXPAND and SAVE intents. CANCEL is acted
 * on in onStartCommand on the main thread, before it is queued.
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

public class Audio557775_PlaylistManager extends IntentService {
    
    /**
     * Every action and broadcast name is this prefix plus a suffix; the extras and the preferences
     * file use their own fixed strings.
     */
    static final String ACTION_PREFIX = "com.lantavel.shakira.Audio557775.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them, and every one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Used both as an input extra for LOAD, EXPAND and SAVE and as an output extra on the loaded,
     * not-loaded, saved and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.lantavel.shakira.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.lantavel.shakira.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string arrays that EXPAND reads; any that is absent is read
     * as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * PREF_STATUS in this preferences file holds the enum constant's name, not its ordinal.
     */
    static final String PREFS_NAME = "com.lantavel.shakira.Audio557775.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * These volatile fields are written on the worker thread and also read or written from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading finishes, and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives each service instance and lets a later EXPAND or SAVE
     * intent work on what LOAD produced.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    public Audio557775_PlaylistManager() {
        super("Audio557775_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted; pass the result to startService.
     */
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio557775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the playlist is
     * not stale; otherwise it returns null. Example with the 24-hour default of 86,400,000 ms: a
     * timestamp 90,000,000 ms before now gives an age above the limit, so the status becomes
     * STALE. A timestamp later than now gives a negative age, which is also stale. A cancelled
     * load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A playlist older than the maximum age is treated as stale
                    // and not returned.
                    long age = (now - this.loader.timestamp);
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        ret = null;
                    } else {
                        ret = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the new playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        com.lantavel.shakira.AudioService.onPlaylistLoaded(ret);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status from preferences rather than from the field, so any ContextWrapper can
     * query it; the result is UNKNOWN if nothing was ever stored. valueOf throws if the stored
     * string is not a constant's name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The last status is kept in the shared preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents will work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio557775_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the playlist is wrapped in a new loader, which replaces
     * the loader field, and the status goes from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filenameToSave) {
        if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filenameToSave, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    this.loader.save(this, filenameToSave);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filenameToSave);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filenameToSave, null);
                }
            }
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(PREF_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // Put status
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell which failure happened; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast finds this
        // set.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel playlist loading
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isRunning()
                        || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null 
                && (this.expander.isRunning()
                        || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling queued intents one at a time in the order they
        // arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default of 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked three ways: the service flag, the loader's own state
                    // and the expander's state. Any one of them gives CANCELLED_LOADING and an
                    // error broadcast instead of a result.
                    if (!this.cancelled) {
                        if (this.loader == null || !this.loader.isCancelled()) {
                            // Notify activity if the playlist loaded or not
                            if (this.expander == null || !this.expander.isCancelled()) {
                                if (playlist != null) {
                                    if (playlist != null) {
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The playlist is stored before the broadcast, so a
                                        // receiver that calls getLoadedPlaylist gets this one.
                                        Audio557775_PlaylistManager.loadedPlaylist = playlist;
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        this.broadcaster.sendBroadcast(broadcastIntent);
                                    }
                                } else {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The status here is whatever loadPlaylist left, such as
                                    // STALE, NOT_FOUND or ERROR_LOADING.
                                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    this.broadcaster.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                this.broadcastError(filename, null);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(filename, null);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the static playlist, so a LOAD or setLoadedPlaylist has to come
                // first; with none, the result is ERROR_EXPANDING and an error broadcast with no
                // id.
                Playlist playlistToExpand = Audio557775_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" forces false whatever the extra says. A null
                    // filename still reads the extra, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filenameToSave) == false)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the loaded playlist's id and name.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] tags = resources.getStringArray(trackTypesResId);
                                // The arrays are passed in this order: files, titles,
                                // descriptions, track types.
                                playlist = this.expander.expand(files, titles, descs, tags).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist from a cancelled
                    // expander is neither stored nor broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        com.lantavel.shakira.AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast
                            // and before any save.
                            Audio557775_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist, so the status moves on from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast
                            // follows the expanded one.
                            this.savePlaylist(playlist, filenameToSave);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently stored statically; if there is none,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audio557775_PlaylistManager.loadedPlaylist, filenameToSave);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent. stopSelf then asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
