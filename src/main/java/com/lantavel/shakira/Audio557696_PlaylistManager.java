/*
 * Loads, expands and saves a playlist on an IntentService worker thread, recording progress as a
 * status name in shared preferences and reporting results as local broadcasts. A load reads a file
 * through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. Expand and save then work on that stored playlist, so one of them needs a prior
 * load or setCurrentPlaylist call. Expansion builds a fuller playlist from four string-array
 * resources and can save it afterwards. Cancel intents are caught in onStartCommand on the main
 * thread and stop the loader and expander through shared volatile fields.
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

/**
 * IntentService hands each queued intent to onHandleIntent one at a time on a single worker
 * thread, so load, expand and save never run at the same time within one instance.
 */
public class Audio557696_PlaylistManager extends IntentService
{
	// Intent actions that the service responds to.
	private static final String ACTION_PREFIX = "com.lantavel.shakira.Audio557696.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/**
	 * Acted on in onStartCommand before queuing, so it can reach work that an earlier intent
	 * started.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	// Intent parameters that the service accepts.
	// These can contain a filename and maximum age for the list and
	// a filename for saving the list.
	private static final String EXTRA_PREFIX = "com.lantavel.shakira.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * When absent, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS; a value of zero or less
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Carries status.name() in the not-loaded and error broadcasts, so receivers can tell STALE
	 * from NOT_FOUND or a cancellation.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * The four resource IDs default to 0 when absent, so expand callers must supply all of them.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Intent actions that this service broadcasts.
	// These can contain a filename, status or playlist ID as an extra.
	private static final String BROADCAST_PREFIX = "com.lantavel.shakira.Audio557696.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// The default maximum age of a saved playlist is one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist = null;
	// Current state
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and every save, so onDestroy and onStartCommand act on whichever
	 * loader ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio557696_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio557696_PlaylistManager");
	}

	/**
	 * Besides naming things, this value with its trailing dot removed is the shared-preferences
	 * file that holds the status.
	 */
	public static String getPrefix()
	{
		return "com.lantavel.shakira.Audio557696.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557696_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Lets other components read the status that setStatus persisted, returning UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio557696_PlaylistManager.getPrefix().substring(0, Audio557696_PlaylistManager.getPrefix().lastIndexOf(".")), MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Supplies the playlist that a later expand or save intent works on.
	 */
	static void setCurrentPlaylist(Playlist tracks)
	{
		currentPlaylist = tracks;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled, because every broadcast path relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a running load unless a save is in progress; always stop a running expansion.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isRunning() || loader.isPending())
				{
					// Cancels by setting the state field directly; the expander is cancelled
					// through its method instead.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this cancel
			// does not wait behind the running intent.
			if(ACTION_CANCEL.equals(action))
			{
				// Flag the cancellation for onHandleIntent() and stop any work in progress.
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing every intent on, CANCEL included, queues it for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Load the file that the intent refers to,
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if(filename != null && !"".equals(filename))
				{
					Playlist tracks = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation signals suppresses the result broadcasts and
					// leaves currentPlaylist unchanged, even when a playlist was read.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if(tracks == null)
						{
							// No playlist was loaded.
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist last set, for example STALE
							// when the file was older than the allowed age.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
						else
						{
							// Notify all other listeners that the list has been loaded.
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio557696_PlaylistManager.currentPlaylist = tracks;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, tracks.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else
					{
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expand the current playlist with the track details from the given resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion only works on a playlist that an earlier load or setCurrentPlaylist
				// stored.
				Playlist unexpandedPlaylist = Audio557696_PlaylistManager.currentPlaylist;
				if(unexpandedPlaylist != null)
				{
					Playlist tracks = null;
					final String originalId = unexpandedPlaylist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is rejected here; with a null filename and the flag
					// set, savePlaylist later fails and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio557696_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						tracks = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if(unexpandedPlaylist != null)
					{
						// Expand the list of tracks in order to get the name and description of each item.
						Resources resources = getResources();
						if(resources != null)
						{
							// Kept in a field so that a cancel in onStartCommand or onDestroy can
							// stop it while expand runs.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if(expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								tracks = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before success, so a cancelled run reports CANCELLED_EXPANDING even
					// if a playlist was built.
					if(expander != null && expander.isCancelled())
					{
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if(tracks != null)
					{
						// Notify all other listeners that the list has just been expanded.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before the stored
						// playlist is replaced.
						AudioService.onPlaylistExpanded(tracks);
						if(tracks != null)
						{
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio557696_PlaylistManager.currentPlaylist = tracks;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, tracks.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
						{
							savePlaylist(tracks, filename);
						}
					}
					else
					{
						// No cancellation and no playlist, for example when getResources returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio557696_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Nothing to do; cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough, setting the status in each case and returning null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Taken before load, so the time the load itself takes does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: timestamp one hour ago with the default limit gives age 3600000 ≤
					// 86400000, so FRESH; a timestamp in the future gives a negative age and is
					// STALE unless the check is off.
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						// The playlist is fresh, or it doesn't have to be.
						// So load it.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader and writes it, broadcasting PLAYLIST_SAVED on success;
	 * null or empty input and an IOException both end in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if((playlist != null && filename != null && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy, seeing SAVING, leaves this write alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// Also reached after an IOException, because saved stays false.
		if(saved == false)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}

	/**
	 * Updates the in-memory status used in broadcasts and the persisted copy read by readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(Audio557696_PlaylistManager.getPrefix().substring(0, Audio557696_PlaylistManager.getPrefix().lastIndexOf(".")), MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the status extra; filename and playlist ID are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Carries only the filename; receivers read the saved playlist through getCurrentPlaylist.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}
}
