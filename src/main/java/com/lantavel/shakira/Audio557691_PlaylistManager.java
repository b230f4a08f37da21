/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. The intent action picks a branch in
 * onHandleIntent, while a cancel command is also caught in onStartCommand on the main thread so it
 * can flag a loader or expander that is already running. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static is* helpers. The loaded or expanded playlist lives in a static field that
 * later expand and save commands read, so a load (or setCurrentPlaylist) must supply it first.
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

public class Audio557691_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"com.lantavel.shakira.Audio557691.PlaylistManager.";
	/**
	 * The same prefix, minus its trailing dot, also names the SharedPreferences file that holds
	 * the stored status.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Extras use a prefix of their own, without the "Audio557691" part.
	private static final String EXTRA_PREFIX =
		"com.lantavel.shakira.PlaylistManager.extra.";

	/**
	 * Commands that can be sent to the PlaylistManager.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcasts that can be received from the PlaylistManager.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any file the loader reads
	 * is accepted; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557691_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Set in onCreate; every result goes only to receivers in this process.
	 */
	private LocalBroadcastManager broadcastManager;

	// The currently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL command and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Writes both the field, which broadcasts report, and the persisted "STATUS" key, which
	 * readStoredStatus reads from other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * Reads from the file named by the prefix without its dot,
	 * "com.lantavel.shakira.Audio557691.PlaylistManager". It returns UNKNOWN when the key is
	 * absent, and valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
			contextWrapper.getSharedPreferences(
				Audio557691_PlaylistManager.getActionPrefix().substring(0,
					Audio557691_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				playlistStatus = PlaylistStatus.valueOf(
					settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * commit writes synchronously, so a readStoredStatus call right after setStatus sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	public Audio557691_PlaylistManager()
	{
		super("Audio557691_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING, the loader is doing the write and is left alone. Otherwise a
	 * pending or running loader is cancelled by setting its state directly, and the expander is
	 * cancelled in any status.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel loading threads.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if ((loader.isPending()) || (loader.isRunning()))
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if ((expander.isPending()) || (expander.isRunning()))
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * IntentService handles queued intents one at a time, so a running load or expand can only be
	 * reached from here, before queuing. The CANCEL intent is still queued by super and later hits
	 * the empty branch in onHandleIntent. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Detect a cancel command here too, so that a load or expand that is
			// already running in onHandleIntent gets interrupted.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true; 
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int
				// arithmetic.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);

				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A cancel may arrive on the main thread during the load, so all three cancel
				// flags are checked afterwards; any one of them reports CANCELLED_LOADING even if
				// a playlist came back.
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				if ((cancelled) ||
					((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					// A null here means the file was stale, missing or failed to load; the
					// NOT_LOADED broadcast carries the status loadPlaylist set so receivers can
					// tell these apart.
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							Audio557691_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				Playlist newPlaylist = null;

				// All four IDs must name string-array resources; the 0 default is not a valid
				// resource ID, so getStringArray would throw.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check, so with the flag set, savePlaylist is still
				// called and ends in ERROR_SAVING.
				final boolean saveAfterExpanding =
					((!"".equals(fileName)) &&
						(intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)));

				if (cancelled)
				{
					newPlaylist = null;					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					if (playlist == null)
					{
						newPlaylist = null;
					}
					else
					{
						Resources resources = getResources();
						if (resources == null)
						{
							newPlaylist = null;
						}
						else
						{
							// Stored in the field before expanding so that a CANCEL arriving on
							// the main thread can call cancel on it mid-expand.
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if (expander == null)
							{
								newPlaylist = null;
							}
							else
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(
										descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(
										trackTypesResId);

								newPlaylist =
									expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancel during expansion discards the result even if build succeeded.
				if ((expander != null) && expander.isCancelled())
				{
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio557691_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty name ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
  			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * fresh. Age is the time before the load minus the loader's timestamp. With maxAge 86,400,000
	 * and a timestamp 90,000,000 ms old, the age exceeds the limit, so the result is STALE and
	 * null. A timestamp in the future gives a negative age, which also counts as stale. If the
	 * load was cancelled without failing, the status stays LOADING and null is returned for
	 * onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAgeMillis = timeBeforeLoad - loader.timestamp;
					if (maxAgeMillis > 0)
					{
						if ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader, replacing the field, which onDestroy leaves alone while
	 * SAVING, and writes it. Each path ends in either SAVED with a PLAYLIST_SAVED broadcast or
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Assigned once per branch; the IOException path has already reported the error and
		// returns before the check below.
		final boolean saved;
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			saved = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, fileName);
					saved = true;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					return;
				}
			}
		}

		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio557691_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Always carries the current status name, set just before by setStatus; the file name and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio557691_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(Audio557691_PlaylistManager.EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(Audio557691_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other components seed the playlist that later expand and save commands use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work when the service is not
	 * running. They can also return a value left from an earlier run if the process stopped before
	 * a final status was written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStoredStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING) ||
			(playlistStatus == PlaylistStatus.EXPANDING);
	}
}
