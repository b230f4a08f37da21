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

/**
 * IntentService handles one intent at a time on a single worker thread. Results reach listeners as
 * local broadcasts whose actions begin with getActionPrefix().
 */
public class Audio557732_PlaylistManager extends IntentService
{
    /**
     * The name of the action that loads a playlist from a file. Extras must
     * include an EXTRA_FILENAME extra specifying the filename from which to
     * load the playlist. EXTRA_MAX_AGE_MILLISECS may be set to indicate the
     * maximum acceptable age of the playlist in milliseconds; zero or less
     * means no limit. The default value is 86400000 milliseconds (24 hours).
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Expands the current playlist from four string-array resources named by the *_RES_ID extras.
     * It optionally saves the result to EXTRA_FILENAME.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Saves the current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Handled in onStartCommand, so it takes effect while another request is running on the worker
     * thread.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.lantavel.shakira.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lantavel.shakira.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key of the status entry in the PREFS_NAME preferences file.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFS_NAME = "com.lantavel.shakira.Audio557732.PlaylistManager";

    private LocalBroadcastManager broadcaster;
    
    /**
     * Indicates whether the current request to load or expand to this playlist
     * has been cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Loader of the playlist currently being loaded or saved, if any.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Expander of the playlist currently being expanded, if any.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Status of either loading, saving, or expanding the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio557732_PlaylistManager()
    {
        super("Audio557732_PlaylistManager");
    }
    
    /**
     * Create explicit intent for the "load" action.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio557732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. It overrides the 86400000 default that onHandleIntent applies
        // only when this extra is absent.
        long noMaxAge = 0l;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, noMaxAge);
        return intent;
    }
    
    /**
     * Load and parse the playlist file.
     * 
     * @param filename Local file name of playlist file to be loaded.
     * @return Loaded playlist, or null if playlist has expired, or an error occurred during loading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        try
        {
            long now = System.currentTimeMillis();            

            // Load playlist into the loader.
            loader.load(this, filename);

            // If loading was cancelled or hit a fatal error, then bail out
            // without a playlist.
            if (loader.isCancelled())
                return null;
            if (loader.hasFailed())
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            
            // The time is taken before loading, so load time does not count toward the age. With
            // the default limit of 86400000, a playlist stamped 90000000 ms before now is stale.
            // So is one stamped in the future, which gives a negative age.
            long ageMilliSecs = now - loader.timestamp;
            if (maxAgeMilliSecs > 0)
            {
                // A playlist older than the maximum age is stale.
                if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)
                {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            
            // Parse the contents of the playlist file here in this worker
            // thread.
            Playlist playlist = loader.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told before currentPlaylist is replaced and before PLAYLIST_LOADED
            // is broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException extends IOException, so this catch must stay before the
            // IOException one for NOT_FOUND to be reported.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Fall-through to here means an error occurred.
        updateStatus(errorStatus);
        return null;
    }
    
    public static String getActionPrefix() {
        return "com.lantavel.shakira.Audio557732.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio557732_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns true if the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper a) {
        // Reflects the last persisted status, not whether this service is running now.
        return (readStatus(a) == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            
            // Stored in the shared field so a cancel request reaches the save as well.
            // onStartCommand marks it cancelled whatever the status is.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Fall-through to here means an error occurred, so we need to broadcast
        // the error with proper status so it can be shown.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // The status is persisted so that the static queries can read it from other components,
        // even after this service stops. commit writes synchronously, so the value is stored
        // before any broadcast that follows.
        persistStatus(STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // Tell listeners that the playlist has been saved.
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        
        editor.putString(key, value.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so callers must call updateStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        
        // Tell listeners that the current operation has failed.
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the PlaylistStatus from this service's shared preferences. If it is not present,
     * then PlaylistStatus.UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS))
        {
            String v = pref.getString(STATUS, defaultValue.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            return defaultValue.valueOf(v);
        }
        
        return defaultValue;
    }

    /**
     * Returns true if the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Try to stop any pending loading and expanding as this service is shut down.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();            
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                Playlist loadedAndParsedPlaylist = null;
                if (filename != null && !"".equals(filename))
                {
                    // Handle actual local file loading here.
                    loadedAndParsedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    // Fall-through to here means an error occurred, so we need to broadcast
                    // the error with proper status so it can be shown.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading because a cancel can arrive while loadPlaylist runs. A
                // cancelled expander left from an earlier expand also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (loadedAndParsedPlaylist != null)
                {
                    // broadcastPlaylistLoaded
                    if (loadedAndParsedPlaylist != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Keep the loaded playlist as the current one.
                        Audio557732_PlaylistManager.currentPlaylist = loadedAndParsedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadedAndParsedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                    return;
                }
                else
                {
                    // broadcastPlaylistNotLoaded
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent2);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio557732_PlaylistManager.currentPlaylist;
                if (playlist == null)
                {
                    // There must be a current playlist or there is nothing to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;
                
                // Zero is the default resource ID; getStringArray throws for
                // a resource ID that does not exist.
                int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename still enables it,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saving = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                String[] fileNames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] types = null;
                
                // This flag is set by any cancel request during the service's life, so an earlier
                // cancel also stops this expand.
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = this.getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            fileNames = res.getStringArray(fileResID);
                            titles = res.getStringArray(titleResID);
                            descriptions = res.getStringArray(descResID);
                            types = res.getStringArray(trackTypeResID);
                            expandedPlaylist = expander.expand(fileNames, titles, descriptions, types).build();
                        }
                    }
                }

                if (expander != null ? expander.isCancelled() : false)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before
                    // PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    // broadcastPlaylistExpanded
                    if (expandedPlaylist != null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Keep the expanded playlist as the current one.
                        Audio557732_PlaylistManager.currentPlaylist = expandedPlaylist;
        
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        
                        broadcaster.sendBroadcast(intent2);
                    }
                    
                    // Optionally save the expanded playlist.
                    if (saving)
                    {
                        // Runs after the EXPANDED broadcast. Status then moves through SAVING to
                        // SAVED or ERROR_SAVING, so EXPANDED is not the status left persisted.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save the current playlist to the given file.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = Audio557732_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again. A missing current playlist ends as ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (action != null && ACTION_CANCEL.equals(action))
        {
            this.cancelled = true;
            if (loader != null)
            {
                // Stop ongoing loading.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                // Stop ongoing expanding.
                expander.cancel();
            }
            // stopSelf without a start ID stops the service even if other requests are queued.
            // onDestroy then cancels any loader or expander still pending or running.
            this.stopSelf();
        }
        // This runs on the main thread, while onHandleIntent runs on the worker thread. Cancel
        // flags set above take effect at once because the fields are volatile. The cancel intent
        // is still queued through super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
