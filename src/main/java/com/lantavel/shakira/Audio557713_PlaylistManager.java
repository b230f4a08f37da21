/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, rejects it
 * when older than the requested age, and stores the result in the static current playlist. An
 * expand builds a new playlist from that current one plus four string-array resources, and can
 * save it straight away. A save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll progress
 * through the static helpers, while cancel requests are intercepted on the main thread in
 * onStartCommand.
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
 * IntentService that loads, expands and saves playlists in a background thread.
 * <p>
 * Only one playlist is managed at a time. It is kept in a single static field, see {@link #getCurrentPlaylist()} and
 * {@link #setCurrentPlaylist(Playlist)}.
 * <p>
 * The current {@link PlaylistStatus} is stored in shared preferences and can be read with the static helper methods that
 * take a {@link android.content.ContextWrapper}.
 * <p>
 * Results and errors are sent as local broadcasts, which UI activities can listen for.
 */
public class Audio557713_PlaylistManager extends IntentService {
	
	private static final String PLAYLIST_MANAGER_PREF_NAME = "com.lantavel.shakira.Audio557713.PlaylistManager";
	
	/**
	 * Actions and broadcast names use the preference name as their prefix; getActionPrefix returns
	 * the same string as a literal, so the two must be changed together.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PREF_NAME + ".";
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	
	private static final String LOADING_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = LOADING_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = LOADING_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = LOADING_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = LOADING_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR = LOADING_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extra keys use a different prefix from actions and broadcasts.
	 */
	public static final String EXTRA_KEY_PREFIX = "com.lantavel.shakira.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Name of the current {@link PlaylistStatus}.
	 */
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Same key as EXTRA_STATUS, so error broadcasts and not-loaded broadcasts carry the status
	 * name under one key.
	 */
	private static final String EXTRA_STATUS_NAME = EXTRA_STATUS;
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; it is the input for expand and save, and is
	 * replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value written to shared preferences by setStatus; broadcasts read it to
	 * report the status name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set it stays true for this service instance, so later load or expand requests handled
	 * by it are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold whichever loader or expander is in use, so a cancel or onDestroy on the main thread can
	 * reach it while the worker thread runs.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio557713_PlaylistManager() {
		super("Audio557713_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the file is used however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio557713_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// if maxAge <= 0, it won't be checked for being stale
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needed before any broadcast is sent; onHandleIntent runs only after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because the worker thread processes
			// intents one at a time, so a cancel queued behind a running load would only be seen
			// after that load had finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}		
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Called in a background worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// A missing or empty name is reported as an error without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// loadPlaylist returns null both for cancellation and for failures, so this test
				// separates them: cancellation gets CANCELLED_LOADING and an error broadcast
				// instead of PLAYLIST_NOT_LOADED.
				if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist here follows NOT_FOUND, STALE or ERROR_LOADING set by
						// loadPlaylist; the status name goes into the broadcast so receivers can
						// tell which.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so a setCurrentPlaylist call from another thread cannot swap
				// the source mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				
				final String playlistId = sourcePlaylist.id;
				
				// Missing resource ids default to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still passes this test, so saving can be requested without a
				// name; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(expandedPlaylistFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {	
						// Stored in the field before expanding so a cancel arriving meanwhile can
						// call cancel() on it.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.source = sourcePlaylist.source;
							// The expander was created with the source's id and name and given its
							// source field; expand returns a builder and build produces the new
							// playlist.
							expandedPlaylist = playlistExpander.expand(filenames, titles, 
									descriptions, trackTypes)
									.build();
					
						}
					}
				}
				
				// The expander's cancel state is checked before the result, so a cancel from
				// onStartCommand during expansion discards any built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the broadcast is sent and before the current
					// playlist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
						
					}
					
					// Saving happens after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or PLAYLIST_ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when this intent is handled; a null playlist
				// ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// now is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled or stopped, nothing loaded
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long loadedAt = playlistLoader.timestamp;
					final long durationSinceLoad = now - loadedAt;
					
					// Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
					// before now, durationSinceLoad exceeds maxAge and the playlist is stale; a
					// timestamp later than now gives a negative duration and is also stale. With
					// maxAge 0 nothing is stale.
					boolean isStale = maxAgeMillisecs > 0 && (durationSinceLoad < 0 || durationSinceLoad > maxAgeMillisecs);
					if (!isStale) {
						playlist = playlistLoader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService; stale, cancelled and failed
						// loads return null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept distinct from other I/O errors so receivers of
				// PLAYLIST_NOT_LOADED can tell them apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so onDestroy sees this saver; onDestroy leaves it alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below, which runs for a null playlist, a
				// null or empty name, or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Field and preference are updated together; commit writes synchronously, so a component
	 * polling loadStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(KEY_STATUS, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS_NAME, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not marked cancelled; a running or pending load is, and the expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() ||
					playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if(playlistExpander!=null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return "com.lantavel.shakira.Audio557713.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Expansion counts as loading here, so callers polling isLoading wait through both phases.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads what setStatus last committed, which may come from an earlier service instance;
	 * UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(KEY_STATUS)) {
				String statusName = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
}
