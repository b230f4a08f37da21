/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports outcomes
 * through local broadcasts, and persists a status name in shared preferences so other components
 * can poll it through the static helpers. onHandleIntent dispatches on the action. LOAD reads a
 * file through PlaylistLoader and checks its age. EXPAND builds a larger playlist from four
 * resource string arrays through PlaylistExpander and can then save it. SAVE writes the static
 * current playlist. The static currentPlaylist is shared across service instances and is replaced
 * only after a successful load or expansion. Cancellation arrives through onStartCommand, which
 * sets the volatile fields that the worker checks.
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

public class Audio557755_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.lantavel.shakira.Audio557755.PlaylistManager.";
	// Extras use a prefix without the "Audio557755" part
	private static final String EXTRA_PREFIX = "com.lantavel.shakira.PlaylistManager.";
	/**
	 * Preferences file that holds only the "STATUS" key written by writeStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.lantavel.shakira.Audio557755.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +  "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy change its state from the main thread while
	 * the worker thread is inside load; loadPlaylist and savePlaylist each replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; nothing in this class clears it, so every later check on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus and is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives one service instance; EXPAND and SAVE read it, and it may be null if
	 * nothing has been loaded or set.
	 */
	private static Playlist currentPlaylist;

	public Audio557755_PlaylistManager() {
		super(Audio557755_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any successfully read file
	 * is accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio557755_PlaylistManager.ACTION_LOAD, null, context,
				Audio557755_PlaylistManager.class);
		intent.putExtra(Audio557755_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio557755_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null on cancellation, staleness, a missing file or a load failure, setting the
	 * matching status. On cancellation it sets no status and leaves that to the caller. Example:
	 * started 10000, timestamp 4000 gives age 6000; with maxAgeMillis 5000 the result is STALE. A
	 * negative age, meaning a timestamp later than the start, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that the time spent reading does not count toward the
				// file's age.
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = started - loader.timestamp;
						if (maxAgeMillis > 0
								&& (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores the playlist and
							// broadcasts.
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static so callers holding any ContextWrapper can read the last persisted status; it gives
	 * UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				Audio557755_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist current) {
		Audio557755_PlaylistManager.currentPlaylist = current;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without writing anything. On success the early return skips the trailing error path, so that
	 * path runs only after an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the wrapper in the loader field while status is SAVING keeps onDestroy from
			// cancelling the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step. Callers set the status before broadcasting,
	 * because the broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast that we have finished saving file
		Intent intent = new Intent();
		intent.setAction(Audio557755_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio557755_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);

	}

	private void writeStatus(String key, PlaylistStatus ps) {
		SharedPreferences prefs = getSharedPreferences(
				Audio557755_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, ps.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after the broadcast already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so receivers tell loading, expanding, saving and
	 * cancellation failures apart by it. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio557755_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio557755_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			intent.putExtra(Audio557755_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio557755_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ps == PlaylistStatus.LOADING
				|| ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ps == PlaylistStatus.SAVING
				|| ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every broadcast method uses broadcaster, so it must be set here before any intent is
	 * handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending loader is cancelled unless a save is in progress; a running or pending
	 * expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns; any of the three cancellation signals turns
					// the result into CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast that creation succeeded
							Intent playlistLoaded = new Intent();
							playlistLoaded
									.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only here on a load, so a failed or stale load keeps the
							// previous current playlist.
							Audio557755_PlaylistManager.currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}
					} else {
						// Broadcast that creation failed
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcaster
								.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				if (current != null) {
					playlistId = current.id;
					// A missing extra leaves the id at 0, which Resources.getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									current.id,
									current.name);
							if (expander != null) {
								final String[] allFiles = res
										.getStringArray(filesResId);
								final String[] allTitles = res
										.getStringArray(titlesResId);
								final String[] allDescriptions = res
										.getStringArray(descriptionsResId);
								final String[] allTrackTypes = res
										.getStringArray(trackTypesResId);
								// The four arrays go to the expander together, and build yields a
								// playlist that keeps the current id and name given to the
								// constructor.
								expanded = expander.expand(allFiles,
										allTitles,
										allDescriptions, allTrackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it becomes current and
						// before the broadcast.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast that expansion succeeded
							Intent playlistExpanded = new Intent();
							playlistExpanded
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio557755_PlaylistManager.currentPlaylist = expanded;
							playlistExpanded.putExtra(
									EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(playlistExpanded);
						}
						// The save runs on the same thread after the expanded broadcast, so the
						// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						// Broadcast that expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the current playlist; if none exists, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio557755_PlaylistManager.currentPlaylist;
				String optionalFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, optionalFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation was already applied in onStartCommand when this intent was queued,
				// so nothing is left to do here.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
