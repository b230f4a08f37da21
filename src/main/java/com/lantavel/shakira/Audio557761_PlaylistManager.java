/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is recorded twice: as a status kept in private SharedPreferences, and as a local
 * broadcast whose action starts with getActionPrefix(). onHandleIntent picks the work by intent
 * action. Loading goes through loadPlaylist; expanding builds a playlist from four resource string
 * arrays and can then call savePlaylist; saving writes the static currentPlaylist. A CANCEL intent
 * is caught in onStartCommand on the main thread, so it can set the volatile flags while worker
 * code is still running.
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

public class Audio557761_PlaylistManager extends IntentService
{


	public Audio557761_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio557761_PlaylistManager");
	}


	
	/**
	 * Builds an explicit LOAD intent for this service. A LOAD intent built without the max-age
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String strFileName)
	{
		Intent intent = new Intent("com.lantavel.shakira.Audio557761.PlaylistManager.action.LOAD", null, context, Audio557761_PlaylistManager.class);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", strFileName);
		// 0 disables the age check when loading
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	

	
	/**
	 * Returns a playlist only when the load finished, was neither cancelled nor failed, and passed
	 * the age check; otherwise returns null. The status then gives the reason, or stays LOADING if
	 * the loader reports itself cancelled.
	 */
	private Playlist loadPlaylist(String strFileName, long max_age_millisecs)
	{
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
		// thread while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before loading, so time spent reading the file does not add to its age.
			long now = System.currentTimeMillis();
			loader.load(this, strFileName);
			if (!(loader.isCancelled() || loader.hasFailed())) {
				long age_millisecs = now - loader.timestamp;
				// Example: with a max of 86400000 and a timestamp 90000000 ms before now, the age
				// exceeds the max, so the status is STALE. A timestamp after now gives a negative
				// age, which also counts as stale.
				if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
					setStatus((status = PlaylistStatus.STALE));
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				this.setStatus((this.status = PlaylistStatus.FRESH));
				// AudioService receives the playlist before onHandleIntent checks for cancellation
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				this.setStatus((this.status = PlaylistStatus.ERROR_LOADING));
			}
		} catch (FileNotFoundException x) {
			this.setStatus((this.status = PlaylistStatus.NOT_FOUND));
		} catch (IOException x) {
			x.printStackTrace();
			this.setStatus((this.status = PlaylistStatus.ERROR_LOADING));
		}
		
		return playlist;
	}
	
	

	/**
	 * Reads the persisted status, so callers without a service instance see the last value written
	 * by any instance. Returns UNKNOWN when nothing is stored. A stored name must match a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.lantavel.shakira.Audio557761.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String strStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		
		return status;
	}
	
	
	
	/**
	 * Every broadcast action is this prefix plus a suffix such as "broadcast.ERROR", so receivers
	 * must filter on the full string.
	 */
	public static String getActionPrefix() {
		return "com.lantavel.shakira.Audio557761.PlaylistManager.";
	}

	
	
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		Audio557761_PlaylistManager.currentPlaylist = playlist;
	}
	

	

	/**
	 * Needs a non-null playlist and a non-empty file name. Only the success path returns early, so
	 * a bad argument or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String strFileName)
	{
		if (playlist != null && strFileName != null && !"".equals(strFileName)) {
			setStatus((status = PlaylistStatus.SAVING));
			// Replaces the loader field with a saving loader; onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, strFileName);
				setStatus((status = PlaylistStatus.SAVED));
				broadcastPlaylistSaved(strFileName);
				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		
		setStatus((status = PlaylistStatus.ERROR_SAVING));
		broadcastError(strFileName, null);
	}
	
	

	/**
	 * Keeps the in-memory field and the persisted copy in step on every status change.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

		
	
	private void broadcastPlaylistSaved(String strFileName)
	{
		Intent intent = new Intent();
		intent.setAction(Audio557761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", strFileName);
		broadcaster.sendBroadcast(intent);
	}
	

	
	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit writes synchronously, so a static getStatus call made right after sees the new
		// value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.lantavel.shakira.Audio557761.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	
	
	/**
	 * The STATUS extra carries the current status, such as ERROR_SAVING or CANCELLED_LOADING, so
	 * receivers can tell which step failed. The file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String strFileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio557761_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", status.name());
		if (strFileName != null) {
			intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", strFileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	

	
	/**
	 * Like the other status checks, this reads the persisted status and so reports work started by
	 * any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}


	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcast methods depend on this; IntentService calls onHandleIntent only after
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	

	@Override
	public void onDestroy()
	{
		// A loader that is still running or pending is marked cancelled through its state field,
		// except while saving, so a save in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.lantavel.shakira.Audio557761.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String strFileName = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long max_age_millisecs = intent.getLongExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (strFileName == null || "".equals(strFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFileName, null);
				} else {
					Playlist playlist = loadPlaylist(strFileName, max_age_millisecs);
					// A LOAD ends as CANCELLED_LOADING if the service flag or the loader is
					// cancelled. An expander left cancelled by an earlier EXPAND on this instance
					// counts as well.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, strFileName);
						} else {
							// A null playlist that was not cancelled is reported with its status,
							// which is STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio557761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", strFileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFileName, null);
					}
				}
			} else if ("com.lantavel.shakira.Audio557761.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String strFileName = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only an empty name turns saving off. A null name keeps it on, and
					// savePlaylist then reports ERROR_SAVING.
					if (saveAfterExpanding) {
						if ("".equals(strFileName)) {
							saveAfterExpanding = false;
						}
					}
					// A cancel that arrives before expansion starts ends here, without building an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in a field so a CANCEL handled in onStartCommand can cancel
							// it during expand.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] urls = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked even when a playlist was built, so a cancel arriving mid-expand
					// turns the result into CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// The broadcast replaces currentPlaylist before the optional save, and
							// the save leaves the final status as SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								broadcastPlaylistExpanded(playlist);
							}
							
							if (saveAfterExpanding) {
								savePlaylist(playlist, strFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}  else if ("com.lantavel.shakira.Audio557761.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static currentPlaylist; savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME"));
			} else if ("com.lantavel.shakira.Audio557761.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	

	
	private void broadcastPlaylistLoaded(Playlist playlist, String strFileName)
	{
		Intent intent = new Intent();
		intent.setAction(Audio557761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			// A loaded playlist becomes current only here, so a cancelled load leaves the previous
			// one in place.
			currentPlaylist = playlist;
			intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", strFileName);
			intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	

	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(Audio557761_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			currentPlaylist = playlist;
			intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. IntentService handles
	 * queued intents one after another, so a CANCEL routed through onHandleIntent would only be
	 * seen after the current work ended. The CANCEL intent is still passed to super, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.lantavel.shakira.Audio557761.PlaylistManager.action.CANCEL".equals(action)) {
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
	
	

	/**
	 * Volatile because the main thread writes these fields in onStartCommand while the worker
	 * thread reads them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and read at the cancellation checks in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

}
