/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService,
 * driven by action intents, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in the volatile field and in a private shared-preferences file. The static
 * helpers such as readStatus and isExpanding read that file, so they can check progress from any
 * context without a service instance. A loaded or expanded playlist is kept in the static
 * loadedPlaylist, which EXPAND and SAVE read, so a LOAD or a call to setLoadedPlaylist must come
 * first. CANCEL is handled in onStartCommand on the main thread, which sets flags on the loader
 * and expander that the worker checks.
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

public class Audioplayer_1598852988_7ca86981cc_PlaylistManager extends IntentService
{ 
    // Broadcast intents
    public final static String BROADCAST_PLAYLIST_LOADED =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_ERROR =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.broadcast.ERROR";
    // Actions
    private final static String ACTION_LOAD =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL =
    "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager.action.CANCEL";
    // Extras
    private final static String EXTRA_FILENAME =
    "com.lantavel.shakira.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS =
    "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Public because receivers read it from the loaded, expanded and error broadcasts.
     */
    public final static String EXTRA_PLAYLIST_ID =
    "com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID =
    "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
    "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
    "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
    "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
    "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name, so a receiver can tell apart outcomes such as STALE,
     * NOT_FOUND and ERROR_LOADING.
     */
    public final static String EXTRA_STATUS =
    "com.lantavel.shakira.PlaylistManager.extra.STATUS";
    // Default values
    private final static int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * broadcastError read it, and onDestroy runs on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and save; onDestroy and onStartCommand read it from the main thread to
     * cancel whatever is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /** Playlist loaded by this or another PlaylistManager Service instance. */
    private static Playlist loadedPlaylist = null;


    /**
     * The name passed to super is the name of the IntentService worker thread.
     */
    public Audioplayer_1598852988_7ca86981cc_PlaylistManager()
    { super(Audioplayer_1598852988_7ca86981cc_PlaylistManager.class.getSimpleName()); }


    /**
     * Builds an explicit intent aimed at this service for startService. A max age of 0 turns off
     * the staleness check, because loadPlaylist only applies it when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1598852988_7ca86981cc_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Default to 0 for Load intent so playlists are loaded even if they haven't changed
        // for a long time.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }


    /**
     * Returns a Playlist only when the loader is neither cancelled nor failed and its timestamp is
     * within the max age. Otherwise it returns null and leaves a status that onHandleIntent puts
     * into its broadcast. On cancel the status stays LOADING, and onHandleIntent finds the cancel
     * through loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;

        // Load the playlist.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) { return result; }

        try
        {
            // Timestamp before load.
            long now = System.currentTimeMillis();

            // Load the document.
            loader.load(this, filename);

            if (loader.isCancelled())
            {
                // The playlist load was cancelled.
                result = null;
            }
            else if (loader.hasFailed())
            {
                // The playlist load was interrupted.
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
                // Check max age.
                long age = now - loader.timestamp;

                // Example: maxAgeMillis 86400000 and a document timestamp two days old give age
                // 172800000, which is over the limit, so the status becomes STALE. A timestamp
                // later than now gives a negative age and is also stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Read the playlist document.
                    result = loader.createPlaylist(this);
                    // Update status.
                    setStatus(PlaylistStatus.FRESH);
                    // That playlist is now loaded in the service.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException catch below, because
            // FileNotFoundException is its subclass and Java rejects a subclass catch after its
            // superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
            result = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            result = null;
        }

        return result;
    }


    /**
     * Reads the same preferences file and "STATUS" key that writeStatus uses and gives UNKNOWN
     * when the key is absent. Enum.valueOf throws if the stored text is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }


    /**
     * Matches the text that starts the broadcast and action names and the preferences file name,
     * followed by a dot; the extra keys use a different prefix.
     */
    public static String getPrefix()
    { return "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager."; }


    /**
     * Static, so it sets the playlist that every service instance uses for later EXPAND and SAVE
     * intents.
     */
    static void setLoadedPlaylist(Playlist p)
    { loadedPlaylist = p; }


    /**
     * A null playlist, a null filename or an empty filename skips the save and goes straight to
     * ERROR_SAVING with an error broadcast. On success the status becomes SAVED and
     * BROADCAST_PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean playlistSaved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Playlist saved successfully.
                playlistSaved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Playlist saved unsuccessfully.
                playlistSaved = false;
            }
        }

        // Reached both for rejected arguments and for an IOException from loader.save.
        if (!playlistSaved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field first, because broadcastError and the NOT_LOADED broadcast read status
     * right after this call.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
            filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.lantavel.shakira.Audioplayer_1598852988_7ca86981cc.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The status extra is whatever the caller set just before, e.g. ERROR_LOADING or
     * CANCELLED_EXPANDING. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
            status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist()
    { return loadedPlaylist; }


    /**
     * Goes by the stored value rather than a live service, so it gives the last status written
     * even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);

        return readStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * True for LOADING and EXPANDING only; the stored status stays LOADING from the start of a
     * LOAD until loadPlaylist or the handler overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlists = readStatus(contextWrapper);

        return (playlists == PlaylistStatus.LOADING) ||
            (playlists == PlaylistStatus.EXPANDING);
    }


    /**
     * Same stored check as above, for SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlists = readStatus(contextWrapper);

        return (playlists == PlaylistStatus.SAVING) ||
            (playlists == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before onHandleIntent, because every broadcast method dereferences
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while saving, so a save in progress is not cut short. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) &&
                (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * IntentService calls this on its single worker thread, one intent at a time, in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Stored before the filename is checked, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel takes priority even when a playlist came back. The status becomes
                    // CANCELLED_LOADING, an error broadcast is sent instead, and loadedPlaylist is
                    // left unchanged.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Broadcast that the playlist was not loaded.
                        Intent resultIntent = new Intent();
                        // The status put in this broadcast is the one loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS,
                            status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast the loaded playlist.
                        if (playlist != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the new playlist.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id; the Playlist object itself is reached
                            // through getLoadedPlaylist.
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Works on the static loadedPlaylist, so it needs an earlier successful LOAD or
                // setLoadedPlaylist; with none it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = loadedPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = playlist.id;
                    Playlist resultList = null;
                    // Extras from the Intent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled?
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion starts returns early, without
                        // building an expander.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        // Expand the playlist.
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // Construct the expander from the playlist's id and
                                // location.
                                expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    // Explode the string resources into String arrays for
                                    // passing to expand().
                                    String[] files = resources.getStringArray(filesResId);
                                    // The four resource ids from the extras become parallel string
                                    // arrays, which expand() takes in this order: files, titles,
                                    // descriptions, track types.
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources
                                        .getStringArray(trackTypeResId);

                                    // Copy properties from the old playlist so they can be
                                    // preserved in the new one.

                                    // Expand into a Playlist object.
                                    resultList =
                                        expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The cancel check comes before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (resultList == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (resultList != null)
                    {
                        // EXPANDED is stored before AudioService is told and the broadcast goes
                        // out. loadedPlaylist is then replaced, so a later SAVE writes the
                        // expanded list.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(resultList);
                        // Broadcast the expanded playlist.
                        if (resultList != null)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a reference to the new playlist.
                            loadedPlaylist = resultList;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                resultList.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Optionally save the expanded playlist.
                        if (saveAfterExpanding)
                        { savePlaylist(resultList, filename); }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; setting it here first also covers a save
                // that is rejected for a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can set the flags while the
     * worker is still busy. super still queues the CANCEL intent, and onHandleIntent ignores it.
     * stopSelf asks the system to stop the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (expander != null)
                { expander.cancel(); }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
