/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in memory and in SharedPreferences, and each
 * outcome is sent through LocalBroadcastManager. A load reads a file with Playlist.PlaylistLoader
 * and rejects it when it is too old. An expand builds a playlist from four string-array resources
 * with Playlist.PlaylistExpander. A save writes the static lastPlaylist. A successful load or
 * expand stores its result in lastPlaylist, and expand and save read it, so they depend on an
 * earlier load, expand or setLastPlaylist call.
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

public class Audio557544_PlaylistManager
extends IntentService
{
    private static final String ACTION_SAVE = "com.lantavel.shakira.Audio557544.PlaylistManager.action.SAVE";
    private static final String DESCRIPTIONS_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.lantavel.shakira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_STATUS = "com.lantavel.shakira.PlaylistManager.extra.STATUS";
    private static final String ACTION_CANCEL = "com.lantavel.shakira.Audio557544.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.lantavel.shakira.Audio557544.PlaylistManager.action.LOAD";
    /**
     * Key for the persisted status name; getStatus reads it back, so other components can ask for
     * the state without binding to the service.
     */
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String ACTION_PLAYLIST_SAVED = "com.lantavel.shakira.Audio557544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.lantavel.shakira.Audio557544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lantavel.shakira.Audio557544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lantavel.shakira.Audio557544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.lantavel.shakira.Audio557544.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID";
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_EXPAND = "com.lantavel.shakira.Audio557544.PlaylistManager.action.EXPAND";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String TITLES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.lantavel.shakira.Audio557544.PlaylistManager";
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist lastPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and savePlaylistFetchedBroadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current loader or expander so that onStartCommand and onDestroy can reach a job
     * that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio557544_PlaylistManager() {
        super("Audio557544_PlaylistManager");
    }

    /*-----------------------------------------------------------------------
        Static utility methods
    -----------------------------------------------------------------------*/

    static Intent createLoadIntent(Context context, String filepath){
        // Builds a load request that skips the staleness check. Without EXTRA_MAX_AGE_MILLISECS,
        // onHandleIntent would use a one-day limit.
        Intent bundle = new Intent(ACTION_LOAD, null, context, Audio557544_PlaylistManager.class);
        bundle.putExtra(EXTRA_FILENAME, filepath);
        // Zero turns off the age test in loadPlaylist, because that test only runs when maxAge >
        // 0.
        long fresh = 0;
        bundle.putExtra(EXTRA_MAX_AGE_MILLISECS, fresh);
        return bundle;
    }

    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. Returns UNKNOWN when the key is absent. Stored values
        // are always written through name(), so valueOf maps them back to the same constant.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsPrefix(){
        return PREFS_NAME + ".";
    }

    static void setLastPlaylist(Playlist playlist){
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist(){
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        // These helpers read the persisted value, so they reflect the last setStatus of any
        // instance; they are one-off reads, not locks.
        return getStatus(context).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new value is on disk before setStatus
                // returns; apply() would finish later.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    /*-----------------------------------------------------------------------
        Intent Service lifecycle
    -----------------------------------------------------------------------*/

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they rely on onCreate having run, which
        // holds for onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(Audio557544_PlaylistManager.this);
    }

    @Override
    public void onDestroy(){
        // A running load is marked cancelled, but not while status is SAVING, because the loader
        // then holds a save in progress. The state field is set directly, as in onStartCommand.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with a load or expand. The cancel intent is still passed to
        // super and later reaches the empty CANCEL branch below.
        if (intent != null){
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (playlistFile != null){
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // Stopping the service calls onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        if (intent != null){
            Playlist result = null;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 3600 × 24 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any STALE or FRESH status that loadPlaylist set. Any
                    // of the three flags counts, including an expander left in the field by an
                    // earlier request.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers stale, missing, failed and cancelled-inside-loader
                    // cases; the NOT_LOADED broadcast carries the status so receivers can tell
                    // them apart.
                    if (result != null){
                        savePlaylistFetchedBroadcast(filename, result, ACTION_PLAYLIST_LOADED);
                    } else {
                        savePlaylistFetchedBroadcast(filename, null, ACTION_PLAYLIST_NOT_LOADED);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setLastPlaylist cannot swap the playlist
                // halfway through this request.
                Playlist original = lastPlaylist;
                if (original != null){
                    String playlist_id = original.id;
                    // All four array ids must be supplied; 0 is not a valid resource id, so
                    // getStringArray would not find an array for it.
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // When the filename extra is missing, filename is null and !"".equals(null) is
                    // true, so only the boolean extra decides. savePlaylist then rejects the null
                    // name and reports ERROR_SAVING.
                    boolean save_afterwards = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the original id and name, so the result has
                                // the same id that the error broadcasts report.
                                expander = new Playlist.PlaylistExpander(original.id, original.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(files_id);
                                    String[] titles = resources.getStringArray(titles_id);
                                    String[] descriptions = resources.getStringArray(descriptions_id);
                                    String[] types = resources.getStringArray(types_id);
                                    // Takes four parallel arrays (files, titles, descriptions,
                                    // types) and builds the expanded playlist from them.
                                    result = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // the expander of an earlier request counts here as well
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                    if (result != null){
                        // EXPANDED is set before AudioService is notified and the broadcast is
                        // sent. The optional save then moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        savePlaylistExpandedBroadcast(result);
                        if (save_afterwards) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    return;
                }
                // With no lastPlaylist there is no id to report, so the error carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again and turns a null lastPlaylist or filename into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = lastPlaylist;
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)){
                // cancellation is handled in onStartCommand
            }
        }
    }

    /*-----------------------------------------------------------------------
        Big chunks of work
    -----------------------------------------------------------------------*/

    private Playlist loadPlaylist(String filename, long maxAge){
        // Each load replaces the field, so cancel paths always act on the latest loader.
        playlistFile = new Playlist.PlaylistLoader();
        try {
            if (playlistFile != null) {
                // Age is measured from the start of the request. With maxAge 86,400,000 and a file
                // timestamp 90,000,000 ms before start, the age exceeds the limit and the result
                // is STALE. A timestamp later than start gives a negative age, which is also
                // STALE.
                long start = System.currentTimeMillis();
                playlistFile.load(Audio557544_PlaylistManager.this, filename);
                // A loader cancelled without failing matches neither branch. Status stays LOADING
                // and null is returned; onHandleIntent then detects the cancellation.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = start - playlistFile.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = playlistFile.createPlaylist(Audio557544_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the LOADED broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, a null or empty filename and an IOException all reach the ERROR_SAVING
        // tail; only a completed save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistFile while status is SAVING, so onDestroy leaves this save alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null){
                return;
            }
            try {
                playlistFile.save(Audio557544_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*-----------------------------------------------------------------------
        broadcast Intents with status info
    -----------------------------------------------------------------------*/

    private void broadcastError(String filename, String playlist_id) {
        // EXTRA_STATUS comes from the field, so callers must set the failure or cancel status
        // first. Filename and id are added only when non-null.
        Intent bundle = new Intent();
        bundle.setAction(ACTION_ERROR);
        bundle.addCategory(Intent.CATEGORY_DEFAULT);
        bundle.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bundle.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            bundle.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(bundle);
    }

    /**
     * On success, stores the playlist in lastPlaylist and sends its id; on failure, sends the
     * status instead. The filename is always included.
     */
    private void savePlaylistFetchedBroadcast(String filename, Playlist playlist, String action) {
        Intent bundle = new Intent();
        bundle.setAction(action);
        bundle.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null){
            lastPlaylist = playlist;
        } else {
            bundle.putExtra(EXTRA_STATUS, status.name());
        }
        bundle.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null) {
            bundle.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcastManager.sendBroadcast(bundle);
    }

    private void savePlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null){
            Intent bundle = new Intent();
            bundle.setAction(ACTION_PLAYLIST_EXPANDED);
            bundle.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored so that a following SAVE request writes the expanded playlist.
            lastPlaylist = playlist;
            bundle.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bundle);
        }
    }

    private void broadcastPlaylistSaved(String filepath) {
        Intent bundle = new Intent();
        bundle.setAction(ACTION_PLAYLIST_SAVED);
        bundle.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get only the path; the saved playlist is still in lastPlaylist.
        bundle.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(bundle);
    }

}
