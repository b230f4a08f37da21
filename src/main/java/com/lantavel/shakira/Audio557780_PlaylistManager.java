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
 * IntentService subclass that handles loading, expanding, and saving
 * playlists on its worker thread.
 * <p>
 * IntentService creates a default worker thread object to execute all
 * Intent objects that are sent to onStartCommand(). The implementation
 * modifies the following callbacks:
 * onHandleIntent() -- Processes incoming Intent objects: loads, expands or
 * saves a playlist.
 * onDestroy() -- Cancels a running loader or expander.
 * onStartCommand() -- Receives instructions to cancel asynchronous background
 * processing.
 */
public class Audio557780_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file used to save the status
	 * persistently.
	 */
	final private static String PREFS_NAME = "com.lantavel.shakira.Audio557780.PlaylistManager";

	/**
	 * Prefix for the names used by this service.
	 */
	final private static String PREFS_PREFIX = "com.lantavel.shakira.Audio557780.PlaylistManager.";

	/**
	 * Prefs key names for persisting process state.
	 */
	final private static String PREFS_STATUS = "STATUS";

	/**
	 * Static string for broadcasting Intent object with a Bundle containing
	 * relevant data that is passed to an activity's BroadcastReceiver object's
	 * onReceive() method.
	 */
	public final static String BROADCAST_ACTION_ERROR = "com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.ERROR";

	/** Interprocess communications name strings for intents. **/
	public final static String ACTION_LOAD = "com.lantavel.shakira.Audio557780.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.lantavel.shakira.Audio557780.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.lantavel.shakira.Audio557780.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.lantavel.shakira.Audio557780.PlaylistManager.action.CANCEL";

	/** Interprocess communications name strings for data passed in intents. */
	public final static String EXTRA_FILES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_FILENAME = "com.lantavel.shakira.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.lantavel.shakira.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID";

	/** Interprocess communications name strings for data passed in broadcasts. */
	public final static String BROADCAST_ACTION_PLAYLIST_LOADED = "com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_SAVED = "com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * LocalBroadcastManager is a helper to register for and send broadcasts of
	 * Intents to local objects within the same process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * The playlist that is managed by this service. This playlist can be
	 * loaded, expanded, and saved. The reference is static so that it can be
	 * shared between the Context instances that are created in the life cycle
	 * of an app. An expanded playlist replaces the loaded one.
	 */
	private static Playlist currentPlaylist = null;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Loads and saves playlist files. */
	private volatile Playlist.PlaylistLoader loader = null;
	/** Class used to expand a playlist loaded by the loader. */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Constructor is default for the IntentService class plus the String
	 * parameter is used to name the worker thread, important only for debugging
	 * purposes.
	 */
	public Audio557780_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio557780_PlaylistManager");
	}

	/**
	 * Static method for use by other objects to create an intent with the
	 * correct intent type and extras for loading a playlist.
	 * 
	 * @param context --
	 *            Context for the intent.
	 * @param filename --
	 *            Name in local storage of a playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557780_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit. Leaving this extra out would apply the one-day default in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * This method manages the loading of a playlist and then sets the
	 * playlist's status.
	 * 
	 * @param filename -
	 *            From Intent object that was passed to the onHandleIntent()
	 *            method, the playlist filename that is read.
	 * @param maxAge -
	 *            From Intent object that was passed to the onHandleIntent()
	 *            method, the maximum age of a playlist; 0 or less means no
	 *            limit.
	 * @return playlist - Either null or a full Playlist object.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent reading the file is not added to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the saved playlist.
					long age = now - loader.timestamp;
					// A positive maxAge accepts only 0 <= age <= maxAge. A timestamp later than
					// now (negative age) counts as stale. Example: maxAge 86,400,000 and a file
					// saved 90,000,000 ms ago gives STALE, and no playlist is returned.
					if (maxAge > 0 ? ((age >= 0) && (age <= maxAge)) : true) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static method used by objects created from other classes to check the
	 * playlist status.
	 * 
	 * @param context -
	 *            An object with a Context parameter given the calling Activity
	 *            object is always subclasses of ContextWrapper.
	 * @return status - The enum constant which is used to condition
	 *         certain tasks by objects outside of the scope of this class.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. The
			// stored string comes only from saveStatus, so renaming a PlaylistStatus constant
			// breaks reading values already persisted.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save playlist to the given file and broadcast the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one that wraps the playlist. This is the object
			// onDestroy inspects while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException. The error
		// broadcast carries ERROR_SAVING and the filename when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Setter method to modify the local variable state of the object that
	 * describes the state of the worker thread.
	 * 
	 * @param status -
	 *            Enum that is an argument that represents the current state of
	 *            the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError and the not-loaded broadcast read this field, so setStatus must run
		// before them.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Initialize a return intent before broadcasting.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The new status value that needs to be saved.
	 * 
	 * @param key -
	 *            Key under which the status is saved.
	 * @param status -
	 *            Enum constant representing the current state of the service.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so readStatus callers see the new status as soon
				// as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	// Sends a broadcast when an error occurs.
	private void broadcastError(String filename, String playlistId) {
		// Initialize a return intent before broadcasting.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses whatever status the caller set last.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Getter method to return playlist after it has been loaded or expanded.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The status lives in SharedPreferences, so it outlasts the process. A status left at LOADING
	 * or EXPANDING stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called when the service is created, before onStartCommand().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The service calls onDestroy() when it is no longer used and is being
	 * destroyed. Running loaders and expanders are cancelled here.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader only if it is active and not saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Cancel expander only if expanding.
		if ((expander != null) && ((expander.isPending() || (expander.isRunning())))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each Intent. Handles the load, expand
	 * and save actions and broadcasts the results locally.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status for a new loader.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the limit defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms. createLoadIntent always passes 0 instead, which disables the age
				// check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Loading counts as cancelled if the service, the loader or
					// the expander was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds what loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcasts the Intent to receivers in this
						// application.
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Initialize a return intent before broadcasting.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist must be assigned before its id is read on the next
						// lines.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set status for a new expander.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				Playlist newPlaylist = null;
				boolean saveAfterExpanding = false;
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the playlist during expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so the flag is still read. savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist from the resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// The resource ids default to 0 when an extra is absent, and
								// getStringArray(0) throws Resources.NotFoundException. Callers
								// must supply all four ids.
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancelled expansion discards its result even when build()
					// returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Order matters. AudioService is notified first, then currentPlaylist is
						// replaced and the broadcast is sent. Any save afterwards moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Initialize a return intent before broadcasting.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist under the filename that
						// was set in the filename extra.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist, and it turns into ERROR_SAVING there
				// when no playlist is current.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Receives each Intent before it is queued for the worker thread. A
	 * cancel Intent marks the service as cancelled, cancels the loader and
	 * the expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread and onHandleIntent on the worker thread.
				// The volatile fields make these writes visible there. The flag stays set for this
				// service instance, so later intents handled by it report a cancellation.
				cancelled = true;
				if (loader != null) {
					// The state is set directly. onHandleIntent sees it through
					// loader.isCancelled().
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued. Its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
