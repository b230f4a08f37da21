/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file through a
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through the static isLoading, isExpanding and
 * isSaving helpers. Results go out as local broadcasts carrying a filename, playlist id or status
 * name. The latest loaded or expanded playlist sits in a static field shared by all instances and
 * callers. A CANCEL intent is intercepted in onStartCommand on the main thread, flags the running
 * loader or expander, and stops the service.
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

public class Audio557543_PlaylistManager extends IntentService
{
  /**
   * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
   * class ever resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the value setStatus last persisted; its name goes into the STATUS extra of error and
   * not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel work running on the worker thread;
   * the loader is replaced on every load and every save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives the service instance; EXPAND and SAVE work on it, and it is set by a
   * successful load, a successful expansion or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager localBroadcastManager;

  public Audio557543_PlaylistManager()
  {
    super("Audio557543_PlaylistManager");
  }

  /**
   * The max-age extra is 0, which makes loadPlaylist skip the staleness check, whereas a LOAD
   * intent without the extra falls back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.lantavel.shakira.Audio557543.PlaylistManager.action.LOAD", null, context, Audio557543_PlaylistManager.class);
    intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
    // expansion still running on the worker thread; the intent is still passed on and later
    // arrives in onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.lantavel.shakira.Audio557543.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.lantavel.shakira.Audio557543.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the filename is checked, so a missing name moves straight from
      // LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation outranks any result: even a playlist returned by loadPlaylist is not made
        // current here, although loadPlaylist may already have passed it to AudioService.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Made current before the broadcast so receivers calling getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcastManager.sendBroadcast(loadedIntent);
        }
        else
        {
          // Without cancellation a null playlist carries the status loadPlaylist set, such as
          // STALE, NOT_FOUND or ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
          this.localBroadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
    }
    else if ("com.lantavel.shakira.Audio557543.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = getCurrentPlaylist();
      if (playlist != null)
      {
        // Captured before expansion so error broadcasts can still name the source playlist.
        String playlistId = playlist.id;
        // Each id defaults to 0 when absent and is looked up as a string array, passed to expand
        // in the order files, titles, descriptions, track types.
        int filesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding;
        // An empty filename turns saving off; a missing filename does not equal the empty string,
        // so the flag is still read and savePlaylist later rejects the null name with
        // ERROR_SAVING.
        if (!"".equals(filename))
          saveAfterExpanding = intent.getBooleanExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        else
          saveAfterExpanding = false;
        Playlist expanded = null;
        // A cancel received before this point skips expansion entirely.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before expand runs so a CANCEL arriving on the main thread can
            // reach it mid-expansion.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after expand returns because cancel may have cut it short; any result is then
        // dropped.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // AudioService is notified and the playlist made current before the broadcast, and the
          // file write happens only after it.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.localBroadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
            savePlaylist(expanded, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.lantavel.shakira.Audio557543.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is set here and again inside savePlaylist once its inputs pass the checks.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = getCurrentPlaylist();
      String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
    else if ("com.lantavel.shakira.Audio557543.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }

  /**
   * Every transition goes through here, keeping the field and the persisted value in step; commit
   * writes synchronously on the calling thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus("STATUS", status);
  }

  /**
   * Reads the last status persisted by any instance, giving UNKNOWN when nothing has been stored
   * yet; mode 0 is MODE_PRIVATE.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.lantavel.shakira.Audio557543.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.lantavel.shakira.Audio557543.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Null until a load or expansion succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The status name is always included; filename and playlist id are added only when non-null, so
   * receivers must allow for their absence.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader field holds the saver, so it is left to finish; otherwise
    // a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Freshness example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age
   * exceeds the limit, status becomes STALE and null is returned; a future timestamp gives a
   * negative age and is also STALE; a limit of 0 or less accepts any age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // Sampled before load so the time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A loader cancelled without failing sets nothing here, leaving LOADING for onHandleIntent
        // to turn into CANCELLED_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // Caught ahead of IOException, its superclass, so a missing file is reported as NOT_FOUND
        // rather than a generic load error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
   * playlist in a new loader, replacing the loader field, and writes it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    // EXPANDING counts as loading too.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    // EXPANDING also counts, since an expansion may end with a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Shared prefix of the action and broadcast names used above; the extra keys use a different
   * prefix without the Audio557543 part.
   */
  public static String getActionPrefix()
  {
    return "com.lantavel.shakira.Audio557543.PlaylistManager.";
  }
}
