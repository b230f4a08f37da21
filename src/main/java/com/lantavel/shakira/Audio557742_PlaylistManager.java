/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, chosen by the intent's action. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static helpers can report progress to other components
 * without an instance. Results go out as local broadcasts, and successful loads and expansions are
 * also handed to AudioService's static callbacks. The playlist last loaded or expanded is kept in
 * a static field, which later EXPAND and SAVE requests read. CANCEL is acted on in onStartCommand,
 * on the main thread, so it can reach a loader or expander that is still running.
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

public class Audio557742_PlaylistManager extends IntentService {
	public Audio557742_PlaylistManager() {
		super("Audio557742_PlaylistManager");
	}

	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark these cancelled while
	 * onHandleIntent is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Only a CANCEL intent sets this, and this class never clears it, so every later LOAD or
	 * EXPAND handled by the same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as accepting any age, so the one-day
	 * default in onHandleIntent does not apply.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.lantavel.shakira.Audio557742.PlaylistManager.action.LOAD", null, context, Audio557742_PlaylistManager.class);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file loaded and is recent enough; otherwise it returns
	 * null and leaves the reason in status. If the loader was cancelled without failing, status
	 * stays LOADING. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
	 * age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// A maximum age of zero or less means any age is accepted.
					if (!(maxAgeMillis > 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation or broadcasts.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet. Stored values come from name() in
	 * saveStatus, so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper service) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = service.getSharedPreferences("com.lantavel.shakira.Audio557742.PlaylistManager", 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lantavel.shakira.Audio557742.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the save in progress from savePlaylist, so it is left running
		// and not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lantavel.shakira.Audio557742.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the default is one day (86,400,000 ms).
				final long maxAgeMillis = intent.getLongExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Treated as cancelled if the flag is set or either worker reports
					// cancellation. The check runs after loadPlaylist, so a playlist already
					// passed to AudioService still ends as CANCELLED_LOADING with an error
					// broadcast and is not stored.
					if (!(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
	        	        		final Intent broadcastIntent = new Intent();
	            	    		broadcastIntent.setAction("com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            				currentPlaylist = playlist;
	            				broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
	                			broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                			broadcaster.sendBroadcast(broadcastIntent);
							} 
						} else {
	        	        	// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
	        	        	// receivers can tell why nothing was loaded.
	        	        	final Intent broadcastIntent = new Intent();
	            	    	broadcastIntent.setAction("com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", status.name());
	                		broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
	                		broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					
				} else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.lantavel.shakira.Audio557742.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so the whole expansion works on one playlist even if the static
				// field changes.
				final Playlist previousPlaylist = currentPlaylist;
				
				Playlist newPlaylist = null;
				if ((previousPlaylist != null)) {
					final String playlistId = previousPlaylist.id;
						final int filesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String filename = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
						// A null filename still passes the empty check, and savePlaylist then
						// rejects it with ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);							

						// A cancel that arrived before this point stops the expansion before any
						// resources are read.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, previousPlaylist.id);
							return;
						} else {
							if (previousPlaylist != null) {
								final Resources res = getResources();
								if (res != null) {
									expander = new Playlist.PlaylistExpander(
											previousPlaylist.id,
											previousPlaylist.name);
									if (expander != null) {
										final String[] files_2 = res
												.getStringArray(filesResId);
										final String[] titles_2 = res
												.getStringArray(titlesResId);
										final String[] descriptions_2 = res
												.getStringArray(descriptionsResId);
										final String[] trackTypes_2 = res
												.getStringArray(trackTypesResId);
										final Playlist.PlaylistExpander playlistExpander = expander;
										// Carries playback position, shuffle and repeat modes over
										// so the expanded playlist keeps the listener's state.
										playlistExpander.position = previousPlaylist.position;
										playlistExpander.shuffleMode = previousPlaylist.shuffleMode;
										playlistExpander.repeatMode = previousPlaylist.repeatMode;
										final Playlist.PlaylistExpander expanded = playlistExpander
												.expand(files_2, titles_2,
														descriptions_2,
														trackTypes_2);
										newPlaylist = expanded.build();
									}
								}
							}
						}
						// Only the expander's own state is checked here. A cancel during expand
						// wins even if build returned a playlist.
						if (!(expander == null || !expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is replaced and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
			    	    		final Intent broadcastIntent = new Intent();
			    	    		broadcastIntent.setAction("com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Runs on the same worker thread after the broadcast, moving status
							// through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
				} else {
					// No playlist has been loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lantavel.shakira.Audio557742.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is. savePlaylist reports ERROR_SAVING
				// if it is null.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME"));
			} else if ("com.lantavel.shakira.Audio557742.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step. commit() writes synchronously, so static
	 * readers see the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences("com.lantavel.shakira.Audio557742.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Replaces loader with one wrapping the playlist, which is why onDestroy leaves loader alone
	 * during SAVING. Success broadcasts PLAYLIST_SAVED and returns early. An IOException falls
	 * through to the same ERROR_SAVING path as invalid arguments.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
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
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Counts EXPANDING as loading too. It reads the stored status, so it works from any component
	 * that has a context.
	 */
	static boolean isLoading(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper service) {
		final PlaylistStatus status = readStatus(service);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper service) {
		final PlaylistStatus status = readStatus(service);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the prefix shared by this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// Covers action and broadcast names only. Extra keys use a shorter prefix that lacks the
		// Audio557742 part.
		return "com.lantavel.shakira.Audio557742.PlaylistManager.";
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The STATUS extra always comes from the current field, so callers set the failure status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.lantavel.shakira.Audio557742.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
