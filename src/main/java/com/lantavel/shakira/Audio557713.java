/*
 * Drives an audio playlist screen: it builds or loads a playlist from resource arrays or a saved
 * JSON file, shows it in a RecyclerView, and controls playback through a bound AudioService and
 * track downloads through a bound AudioCacheService. Loading and expansion run in
 * Audio557713_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver, while the player reports state, position and title changes to
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, cancels the cache sync, unbinds and unregisters, so the service fields and
 * receivers are live only between those calls. When the service already holds a playlist that
 * isSameAs this one, the activity adopts the service's object so changes are seen by both. Context
 * menu entries set tracks as ringtone, notification or alarm sounds after permission checks, share
 * them, show track info dialogs and manage cached downloads.
 */
package com.lantavel.shakira;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The playlist adapter calls back into this class with a row index, through onItemClick for taps
 * and onCreateItemContextMenu for long presses, and the control buttons in the music controls
 * layout all share onClick.
 */
public class Audio557713 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
// Member Classes

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/** Called when the BroadcastReceiver is receiving an Intent broadcast.  */
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {

		/** Called when the BroadcastReceiver is receiving an Intent broadcast.  */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the broadcast action: STATE_CHANGED carries a PlaybackState enum name,
			// POSITION_CHANGED a position, NOW_PLAYING_TEXT_CHANGED a title and ERROR a message
			// that replaces the title line.
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// Only handle broadcasts while the service is playing our own playlist.
				return;
			}

			if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
				intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws IllegalArgumentException for a string that is not a
				// PlaybackState name and NullPointerException when the STATE extra is missing, so
				// every STATE_CHANGED broadcast has to carry a valid name.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing means a new track is loading: the service's title is shown, the
					// pause button replaces play because the early return guarantees this playlist
					// is the playing one, and progress is reset to zero before position updates
					// arrive.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// startBlinking does nothing while currentTimeView has never been looked
						// up, and setCurrentTime below is what resolves it, so the first Preparing
						// broadcast after a restart may not start the blink.
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;

					// Stopped clears the title unless it already shows the no-track text, so a
					// stopped player leaves an empty title line rather than the last track name.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					// refreshPlaybackUi reloads duration, position and title from the service and
					// schedules progressRunnable, which then polls once a second for as long as
					// the service reports playing.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
					}
					break;

					// Paused shows the play button and stops the blink; no seek bar work is needed
					// because progressRunnable stops rescheduling itself once isPlaying turns
					// false.
					case Paused: {
						updatePlayPauseButtons(false);
						stopBlinking();
					}
					break;

					default:
						break;
				}  // end switch
				// Any state change redraws every row so the list reflects the new player state;
				// recyclerView is set in onCreate before any receiver is registered in onStart.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi takes from audioService.getDuration(), and TimeFormatter
					// turns it into the text shown beside the bar.
					int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track string. While the service is stopped
				// a real title is replaced by an empty string, except when the line currently
				// shows no-track, in which case the new title is shown as sent.
				String text = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
				// A null message leaves the title untouched; any other message, even an empty one,
				// replaces it and is kept in statusText.
				String errorMessage = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}


	}  // end class AudioServiceReceiver


	////////////////////////////////////////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/** Called when the BroadcastReceiver is receiving an Intent broadcast.  */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/** Called when the BroadcastReceiver is receiving an Intent broadcast.  */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles results of the LOAD, EXPAND and SAVE requests sent to
			// Audio557713_PlaylistManager; the playlist itself is not carried in the intent but
			// read from the manager's static current playlist.
			final String action = intent.getAction();

			if ("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// matched is computed before the playlist field is replaced: it is true when the
				// service has no playlist yet or holds one that isSameAs the playlist this screen
				// showed, and then the service is switched to the newly loaded object below.
				boolean matched = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));

				// Modes come from preferences first (see getRepeatMode), so the user's saved
				// choices override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loaded = Audio557713_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist carries the service's current track over to the new
					// object when the service is on this playlist and hands it over; when matched
					// is true, setPlaylist is called again afterwards with trackIndex reset to 0.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					// Update the JSON file with the newly loaded playlist information.
					savePlaylist();

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					// The UI refresh has to follow the hand-over, because isCurrentPlaylistPlaying
					// compares the activity's playlist with the one the service now holds.
					refreshPlaybackUi();

					// Make sure we are not blinking while paused
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
					}
				}
			}
			else if ("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The last saved playlist wasn't found, or wasn't readable.
				launchPlaylistExpand();
			}
			else if ("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is requested, since
				// launchPlaylistExpand already sets SAVE_AFTER_EXPANDING; the refresh progress is
				// hidden whether or not a playlist came back.
				boolean matched = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio557713_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS carries a PlaylistStatus name and valueOf throws on anything else; only
				// ERROR_EXPANDING needs handling, to end the refresh progress that
				// launchPlaylistExpand showed.
				String status = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus st = PlaylistStatus.valueOf(status);
					switch (st) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}

	}  // end class PlaylistManagerReceiver


	////////////////////////////////////////////////////////////////////////////////////////////////
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist and services the task reads; cacheConnection sets it before
		 * execute, because doInBackground dereferences it straight away.
		 */
		Audio557713 host;

		//------------------------------------------------------------------------------------------
		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles the cache service's per-URL records with the playlist, the files on disk
			// and the player, returning true when any record changed so onPostExecute redraws the
			// list. It returns false at once when there is no playlist or the cache service is not
			// bound.
			boolean changed = false;

			Playlist playlist = host.playlist;
			if (playlist != null && host.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoSave = CachePreferences.isAutoDownloadEnabled();
				if (host.audioService != null) {
					// See if our playlist is playing.  If so, get the current playing track.
					boolean currentPlaylistPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service is on another playlist currentItem is AudioItem.empty()
					// instead of the service's track, and currentPlaylistPlaying is false, so the
					// PLAYING and STREAMING reset below applies to every row of this list.
					AudioItem currentItem = currentPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = host.playlist.size();
					// isCancelled is tested on each pass, so the cancel(true) in onStop ends the
					// scan between two items rather than after the whole list.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.url;
							boolean matchCurrent = AudioItem.areSame(audioItem, currentItem);

							if (host.audioCacheService.hasItem(filename)) {
								CacheItem item = host.audioCacheService.getItem(filename);
								// A saved record keeps its flag only while caching is enabled and
								// its file still exists under the cache service's path; otherwise
								// the flag is cleared and the row counts as changed.
								if (item.saved) {
									// A saved item whose file is gone is no longer saved.
									if (!(cacheEnabled && host.hasCachedFile(item.fileName))) {
										host.audioCacheService.setItemSaved(filename, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && host.hasCachedFile(item.fileName)) {
										host.audioCacheService.setItemSaved(filename, true);
									}
									else {
										host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// With auto-download on, QUEUED items that are downloadable and
								// not live are started. PLAYING and STREAMING are kept only for
								// the service's current track: if the service moved from track 3
								// to track 4, track 3's STREAMING record becomes STOPPED.
								CacheItem.CacheState cacheState = item.state;
								if (autoSave && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										host.audioCacheService.download(audioItem.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!currentPlaylistPlaying || !matchCurrent))
								{
									// Streaming and playing are only valid for the current track.
									host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets its live state, STREAMING or
							// PLAYING while playing and PAUSED while paused; in any other service
							// state the row is skipped. This also runs for URLs the cache has no
							// record of.
							if (currentPlaylistPlaying && matchCurrent) {
								CacheItem.CacheState newState;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!host.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								host.audioCacheService.setItemStatus(filename, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Service is not running; check the file exists for items marked as saved.
					final int playlistSize = host.playlist.size();
					// Without the player only saved flags and DOWNLOADED records are checked, with
					// the same file-existence rules as above; playback states are left untouched.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							String filename = audioItem.url;
							if (host.audioCacheService.hasItem(filename)) {
								CacheItem item = host.audioCacheService.getItem(filename);
								if (item.saved) {
									if (cacheEnabled && host.hasCachedFile(item.fileName)) {
										continue;
									}
									host.audioCacheService.setItemSaved(filename, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && host.hasCachedFile(item.fileName)) {
										host.audioCacheService.setItemSaved(filename, true);
									}
									else {
										host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								// Reached only when a saved flag or a DOWNLOADED status was
								// rewritten, because every unchanged case continues above.
								changed = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			return changed;
		}

		//------------------------------------------------------------------------------------------
		@Override
		protected final void onPostExecute(Object o) {
			// The Boolean comes from doInBackground; a cancelled task or a missing list view
			// leaves the rows as they are.
			final Boolean changed = (Boolean)o;
			if (!isCancelled() && changed && host.recyclerView != null) {
				final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		//------------------------------------------------------------------------------------------
		@Override
		protected final void onCancelled() {
		}

	}  // end class CacheSyncTask


// Constants

	private final int WRITE_SETTINGS_RESULT = 50;

// Attributes

	////////////////////////////////////////////////////////////////////////////////////////////////
	private static boolean isFirstRun = true;
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Playlist shown in the list. After the service connects it may be the service's own object,
	 * so calls such as setCurrentIndex on it are seen by the player too.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	int trackInfoScrollY;  // scroll pos in audio_track_info dialog
	/**
	 * Fields of the track info dialog (id 2): fillTrackInfo writes them, onPrepareDialog displays
	 * them and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows; it is saved in the
	 * bundle so the progress dialog can query it again after recreation, and cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Saved to and restored from the bundle; hasNewStatus skips the live stream metadata fetch for
	 * a URL equal to it.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view cannot be found, so the
	 * receivers and refreshPlaybackUi can compare it with the no-track string.
	 */
	private String statusText;

	/**
	 * Bound player; null until serviceConnection connects and again after onDestroy, so uses test
	 * it first or go through isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service; while it is null, download and delete requests are sent as intents to
	 * AudioCacheService instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The three receivers are registered with this process-local manager in onStart, so they see
	 * only broadcasts sent through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A new sync task is started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its children.
	 */
	View trackInfoView;

	/**
	 * Set from Playlist.isExpandable over the track arrays; when true the playlist comes from the
	 * manager's LOAD and EXPAND broadcasts instead of being built in onCreate, and onStop and
	 * onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked by refreshAdapter and onServiceConnected, which play track 0 when it is set and then
	 * clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * True while dialog 2 should be visible; its OK and cancel handlers clear it, and onCreate
	 * uses it to load the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Options menu refresh item whose action view is expanded while a playlist expansion runs;
	 * null before the menu is created or when no refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed; onCreateOptionsMenu calls
	 * showRefreshAction once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and the bundle carries it across recreation.
	 */
	private boolean needRefreshAction;

	private AudioCacheApi statusController;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views are cached lazily by the helper setters; onStop clears trackTitleView and seekBar so
	 * they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Holds the value from StationNames.getDefaultStationId, set once in onCreate while still -1,
	 * and passed to StationNames.getName for share text when no track can be described.
	 */
	int defaultColor = -1;
	/**
	 * Sound request code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
	 * permission or settings grant; -1 means none, and each path that completes or cancels the
	 * request puts both back to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * One Toast is reused by showToast, so quick mode changes update a single toast instead of
	 * queuing several.
	 */
	private Toast toast = null;

	/**
	 * Colors for the controls and mode indicators; applyThemeColors recomputes both from the theme
	 * or the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * bindRequested keeps onStart from binding a second time while a bind is pending; onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the context menu entries and the share action; all start true and nothing in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the next blink tick applies to currentTimeView; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the activity's main thread, so posted runnables such as the track info updates
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// The index of a track to start playing automatically when we are bound to the service.
	private int autoPlayTrackIndex = -1;

	////////////////////////////////////////////////////////////////////////////////////////////////
	private ServiceConnection serviceConnection = new ServiceConnection() {

		//--------------------------------------------------------------------------------------------------------------
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service whose get() can yield null, so
			// audioService is tested before each use below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				stopBlinking();
			}

			// If the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's object; if it holds none or an empty one, it is given
			// this playlist. A different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the same object as the service, so updates such as cache
						// states are shared.
						playlist = servicePlaylist;

						// Don't let the service auto-start
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}

				// See if a track is waiting for playback now that the service is bound
				if (autoPlayTrackIndex >= 0) {
					// A track index from the launching intent's AutoPlayTrack extra takes priority
					// over autoPlayPending; both are cleared here so refreshAdapter does not start
					// playback a second time.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators read preferences first, so connecting the service changes them only when
			// the preferences cannot be opened.
			updateModeIndicators();
		}

		//------------------------------------------------------------------------------------------
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	////////////////////////////////////////////////////////////////////////////////////////////////
	private ServiceConnection cacheConnection = new ServiceConnection() {
		//--------------------------------------------------------------------------------------------------------------
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared audio_cache.dat and asks it to merge and
			// delete this screen's own Audio557713_cache.dat before the first sync runs.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio557713_cache.dat");
			// An AsyncTask instance can be executed only once, so each connection gets a new task;
			// host must be set before execute because doInBackground reads it.
			cacheTask = new CacheSyncTask();
			cacheTask.host = Audio557713.this;
			cacheTask.execute();
		}

		//------------------------------------------------------------------------------------------
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			statusController = null;
		}

	};

	//----------------------------------------------------------------------------------------------
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the current time from blinkVisible and then flips the flag,
			// which makes the time blink at the Blinker's rate.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls the service once per second while it plays: the runnable reschedules itself
			// only when isPlaying is true, so a pause or stop ends the loop until
			// refreshPlaybackUi posts it again. A position of -1 is passed to the bar as is while
			// the text shows 0:00.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

// Methods

	//--------------------------------------------------------------------------------------------------------------
	static int resetTrackInfoScroll(Audio557713 audio) {
		// Static accessors that let other classes in the package clear the track info state of a
		// given activity; each returns the value it stored.
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio557713 audio) {
		audio.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio557713 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Forwards to the private showTrackInfo, which posts its work to the handler, so callers on
	 * any thread may use it.
	 */
	static void showTrackInfo(Audio557713 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	//--------------------------------------------------------------------------------------------------------------
	private String describeTrack(AudioItem item) {
		// Builds share text: the title, then whichever of artist, album and year are non-empty in
		// parentheses, then the URL for remote items; with no title only the URL. Example: title
		// Song, artist Band and album Live give Song (Band, Live).
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				description = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasAlbum) {
							description += album;
							if (hasYear) {
								description += ", " + year;
							}
						} else {
							if (hasYear) {
								description += year;
							}
						}
					}
					description += ")";
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
			} else {
				if (item.url != null && item.url.length() > 0) {
					description = item.url;
				}
			}
		}
		// Even with a null item, or one without title and URL, the listening_to string is still
		// formatted, with an empty description.
		return getString(R.string.listening_to, description);
	}

	//--------------------------------------------------------------------------------------------------------------
	private void requestSetSound(int type, int trackIndex) {
		// The request is stored first so the dialog callbacks and onRequestPermissionsResult can
		// finish it. Without WRITE_EXTERNAL_STORAGE it asks for the permission, after an
		// explanation dialog when Android wants a rationale, using the sound type as request code,
		// and returns.
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// cancelled
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// The request code is the stored type 1, 2 or 3, which
								// onRequestPermissionsResult maps to setAsSound types 1, 2 and 4.
								ActivityCompat.requestPermissions(Audio557713.this,
									permissions,
									permissionRequestCode
									);
							}
							break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancelled
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// No rationale needed, so the system permission prompt is shown directly with the type
			// as request code.
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}

		// Request codes 1, 2 and 3 map to ringtone, notification and alarm sound types.
		switch (type) {
		case 1:
			setAsSound(trackIndex, 1);
			break;

		case 2:
			setAsSound(trackIndex, 2);
			break;

		case 3:
			// setAsSound and getSoundTypeName use 1, 2 and 4, so the alarm request code 3 is
			// translated to 4 here; passing 3 would throw in getSoundTypeName.
			setAsSound(trackIndex, 4);
			break;

		default:
			break;
		}

		// With the sound handed to setAsSound the request is finished, so the stored code and
		// index go back to -1.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	//----------------------------------------------------------------------------------------------
	private void startPlaylistLoad(long maxAgeMilliSecs)
	{
		// Asks the playlist manager to load the saved JSON playlist with the given maximum age;
		// the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart
		// pass 86400000 ms (one day), or 0 while a dialog is being restored.
		final Intent intent = new Intent(
			"com.lantavel.shakira.Audio557713.PlaylistManager.action.LOAD",
			null,
			this,
			Audio557713_PlaylistManager.class);

		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557713_playlist.json");
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	//----------------------------------------------------------------------------------------------
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Fills the dialog fields from the item and, when metadata is present, adds the song title
		// under the item title plus a block of status, listener and bitrate lines. Artist, album
		// and year are always blanked, so onPrepareDialog hides those sections.
		String shoutcast;
		// The != test compares references, so only the very object returned by
		// TrackMetadata.empty() counts as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			// Example: item title Radio and song title Tune give Radio, two line separators, then
			// Tune; an empty song title leaves just Radio.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(eol)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
				.append(eol)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(eol)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(eol)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	//----------------------------------------------------------------------------------------------
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the pending fetch state at once, then on the handler's thread swaps the progress
		// dialog (3) for the info dialog (2); removeDialog drops dialog 3 so onCreateDialog builds
		// it afresh next time.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					// The scroll is reset so a new info dialog opens at the top; onPrepareDialog
					// applies trackInfoScrollY.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewStatus(item.url);
				}
			});
		}
	}

	//----------------------------------------------------------------------------------------------
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE tints the icon with the accent color and SEQUENTIAL with the secondary color;
		// the drawable is set only in the non-shuffle branches, so SHUFFLE keeps whatever icon is
		// already there.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int iconColor;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = secondaryColor;
				break;

			case SHUFFLE:
				iconColor = accentColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Applies the mode to the activity's playlist and to the service's playlist; the service's
		// one is shuffled only when it is not isSameAs the activity's, so a matching playlist is
		// shuffled once, through the activity's reference.
		Playlist pl = playlist;
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				pl.shuffle();
			}
		}
		pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !pl.isSameAs(playlist)) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE, which getShuffleMode reads first, so the choice survives
		// restarts and overrides modes from loaded playlists.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one
		// icon and ALL_TRACKS the plain icon, both in the accent color.
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int iconColor;
			switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = secondaryColor;
				break;

			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = accentColor;
				break;

			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconColor = accentColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Unlike shuffle, repeat goes to the service through setRepeatMode, then to the activity's
		// playlist, and is saved under REPEAT_MODE for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	//----------------------------------------------------------------------------------------------
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only when the caller reports playing and
		// the service is on this playlist, so playback of another playlist shows play here.
		boolean show = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private boolean hasCachedFile(String path) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// the file at the path the cache service derives from the stored file name.
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getFilePath(path)).exists();
	}

	//----------------------------------------------------------------------------------------------
	private boolean hasNewStatus(String html) {
		// True for any non-null string other than lastBadHtml; with lastBadHtml null every
		// non-null URL counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	//----------------------------------------------------------------------------------------------
	private void requestWriteSettings(int type, int trackIndex) {
		// Used when Settings.System.canWrite is false: OK opens the system write settings page for
		// this package, and onActivityResult resumes the stored request through requestSetSound
		// once the grant is there.
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// cancelled
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri packageUri = Uri.parse("package:com.lantavel.shakira");
						settingsIntent.setData(packageUri);
						startActivityForResult(settingsIntent, WRITE_SETTINGS_RESULT);
					}
					break;

					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancelled
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	//----------------------------------------------------------------------------------------------
	// Hands an updated playlist to the service, keeping the service's current track if the
	// update contains it.
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService == null || loaded == null) {
			return;
		}
		// A service without a playlist just receives the loaded one, with no index or state
		// copied.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// equals here, isSameAs below: when the service's object differs from the activity's
			// current one but isSameAs the loaded copy, its current track is carried over; if it
			// is another playlist altogether the method returns without touching the service.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSameAs(loaded)) {
					return;
				}
				// The service playlist's index is trusted only if its item matches the service's
				// current item; otherwise the current item is searched in the update, by item then
				// by URL. Example: found at 6 makes loaded's current index 6; -1 leaves it
				// unchanged.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 ||
					!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					// Find the current track in the update
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = loaded.indexOf(currentItem);
						if (index == -1) {
							// URL might have changed, try to match it instead
							index = loaded.indexOfUrl(currentItem.url);
						}
					}
					else {
						index = -1;
					}
				}
				if (loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}
			// Make sure the service doesn't auto-start when we set the playlist.
			loaded.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(loaded);
		// Every setPlaylist call in this class is followed by trackIndex = 0; keep the two
		// together when adding new hand-overs.
		audioService.trackIndex = 0;
	}

	//----------------------------------------------------------------------------------------------
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void applyThemeColors(int color) {
		// With -1 the accent comes from the toolbar theme's primary color when the theme attribute
		// resolves, otherwise the previous accentColor stays; any other value is used directly.
		// secondaryColor starts equal to the accent and is then derived from it by the theme.
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		secondaryColor = accentColor;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}

		// Play, pause, prev, next, title and both times take the accent color, the shuffle and
		// repeat indicators the secondary one; updateShuffleIndicator and updateRepeatIndicator
		// later retint the indicators by mode.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void setAsSound(int index, int type) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream and, for ringtones, the device has telephony; the first
		// failure shows a toast and stops. type must be 1, 2 or 4, since the toasts call
		// getSoundTypeName.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// hasPhoneService is false only when TelephonyManager reports PHONE_TYPE_NONE, so
		// ringtones are refused only on such devices.
		if (!hasPhoneService() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist's folder and the sound type; its
		// results come back as broadcasts to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	//----------------------------------------------------------------------------------------------
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void playTrack(int index) {
		// Marks the index current in the activity's playlist, then, when the adapter has an item
		// there and the service exists, hands the playlist to the service and sends its play
		// action with TRACK_INDEX. Without a service nothing is sent, though the index is still
		// marked.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

			// The audio service will start playing the last playlist on multiple
			// starts, even if the click was to start playing a different playlist.
			audioService.trackIndex = 0;

			audioService.setAutoStart(false);

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing trackTitleView makes the next setTrackTitle look the view up again.
			trackTitleView = null;

			// startService keeps playback going apart from the binding; if not bound yet it binds
			// with the same intent and leaves the UI refresh to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	//----------------------------------------------------------------------------------------------
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	private static String getEventKey() {
		// Always yields audio_event.
		String key = "Audio";
		return key.toLowerCase() + "_event";
	}

	//--------------------------------------------------------------------------------------------------------------
	private String getSoundTypeName(int type) {
		// Maps setAsSound types to display names; any value other than 1, 2 or 4, including the
		// request code 3, throws IllegalArgumentException.
		int typeRes;
		switch (type) {
		case 1:
			typeRes = R.string.ringtone;
			break;

		case 2:
			typeRes = R.string.notification_sound;
			break;

		case 4:
			typeRes = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeRes);
	}

	//----------------------------------------------------------------------------------------------
	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so later comparisons with
		// no_track see the latest title.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	//----------------------------------------------------------------------------------------------
	private void launchPlaylistExpand() {
		// Seeds the manager with a playlist built without tracks that carries the name, id and
		// current modes, then asks it to expand the four track arrays and save the result to the
		// JSON file. PLAYLIST_EXPANDED or ERROR comes back through PlaylistManagerReceiver and
		// hides the progress shown here.
		final Intent intent = new Intent(
			"com.lantavel.shakira.Audio557713.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio557713_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio557713/playlist_5";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The id is this class's name, the same id onCreate gives the playlist it builds directly.
		builder.id = getClass().getName();

		Audio557713_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557713_track_files);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557713_track_titles);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557713_track_descriptions);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557713_track_types);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557713_playlist.json");
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	//----------------------------------------------------------------------------------------------
	private void refreshAdapter() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then restores
		// the saved scroll row. Pending auto-play starts only when the service is stopped, or
		// paused on another playlist, so it never interrupts playback that is already running.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557713));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// If there was a track waiting to be played, start it with the new playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean equal = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
					playTrack(autoPlayTrackIndex);
				}
				// The intent's track index is consumed even when nothing was started, so it
				// applies at most once.
				autoPlayTrackIndex = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean equal = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes live in this named preferences file, separate from the
		// getPreferences file used for the scroll position.
		return getSharedPreferences("com.lantavel.shakira.AudioActivity", Context.MODE_PRIVATE);
	}

	//----------------------------------------------------------------------------------------------
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences win. The playlist and service are consulted only when loadRepeatModePref
		// returns null, which happens only if getPrefs returns null, because a missing key already
		// defaults to OFF.
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	//----------------------------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	//--------------------------------------------------------------------------------------------------------------
	private Playlist.RepeatMode loadRepeatModePref() {
		// valueOf throws if the stored string is not a RepeatMode name.
		final SharedPreferences prefs = getPrefs();
		return prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
	}

	//----------------------------------------------------------------------------------------------
	private Playlist.ShuffleMode loadShuffleModePref() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
	}

	//----------------------------------------------------------------------------------------------
	private void restoreScrollPosition() {
		// Reads listIndex from the activity's own preferences, written by saveScrollPosition; 0
		// when absent.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		int listIndex = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	//------------------------------------------------------------------------------------------
	private void saveScrollPosition() {
		// Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
		// player state and current track, so restoreScrollPosition can return to that row.
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	//----------------------------------------------------------------------------------------------
	// This checks if the current playlist is the one in the service.  Messages from the service
	// are ignored while its playlist doesn't match our current one.
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	//----------------------------------------------------------------------------------------------
	private boolean canWriteSettings() {
		boolean canWrite;
		// Before Android M (API 23) changing system settings needs no runtime grant, so true is
		// reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	//----------------------------------------------------------------------------------------------
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE turns it
		// off.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneService = false;
		}
		return hasPhoneService;
	}

	//----------------------------------------------------------------------------------------------
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	//--------------------------------------------------------------------------------------------------------------
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//----------------------------------------------------------------------------------------------
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			// The menu isn't ready yet; show the progress once it is.
			progressWhenReady = true;
		}
	}

	//----------------------------------------------------------------------------------------------
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	//----------------------------------------------------------------------------------------------
	private void refreshPlaybackUi() {
		// Looks up the seek bar every time and returns if the layout has none. With the service on
		// this playlist it sets the range from the duration, shows title, position and total time
		// and connects user seeks; otherwise it disables the bar, shows zeros and the no-track
		// title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's title replaces the current one only when nothing meaningful is
				// shown: the view is unresolved, there is no text, or the text is no-track.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String time = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(time);

				time = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					time = TimeFormatter.format(duration);
				}
				setTotalTime(time);

				// Starts the one-second progress loop described at progressRunnable.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each refresh; only user drags seek, and only while the
			// service is still on this playlist, though the time label follows the drag either
			// way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlinking();

			// Rows are redrawn so they reflect that this playlist is not the one playing.
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	private void savePlaylist() {
		// The playlist travels through the manager's static current playlist rather than the
		// intent, so it must be set before startService.
		final Intent intent = new Intent(
			"com.lantavel.shakira.Audio557713.PlaylistManager.action.SAVE",
			null,
			this,
			Audio557713_PlaylistManager.class);

		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557713_playlist.json");

		Audio557713_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	//----------------------------------------------------------------------------------------------
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//----------------------------------------------------------------------------------------------
	private void startBlinking() {
		// Needs currentTimeView already resolved; the view is made visible so the blink starts
		// from a shown state.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored; otherwise the tapped row plays at once.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Group ids carry the action and item ids the row index, which onContextItemSelected
		// decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and 11 to 19 cache and
		// player actions. Cache entries appear only for downloadable, non-live items.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
				menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio557713_activity_title);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write settings page: if the grant arrived and a request is stored, it
		// continues with the storage permission step in requestSetSound; otherwise the stored
		// request is dropped.
		if (requestCode == WRITE_SETTINGS_RESULT) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSound(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		// Routes the control buttons by view id. Play always hands this playlist and its current
		// index to the service, taking over from any other playlist; prev and next go to the
		// service only while it plays this playlist, otherwise they just move the playlist's
		// current index.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				// Example: with the third row current TRACK_INDEX is 2; with no playlist it is 0.
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes, while repeat cycles OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, each with a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Actions that need an intent sent to a service set intent and serviceSend, and the intent
		// is started after the switch; direct service calls happen inline. The item id is the row
		// index, so -1 goes to the superclass.
		boolean serviceSend = false;
		boolean sendAnalytics = false;
		Intent intent = null;

		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
		// Sound requests need the write settings grant first; with it they go on to the storage
		// permission check in requestSetSound.
		case 1: {
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(1, trackIndex);
				}
				else {
					requestWriteSettings(1, trackIndex);
				}
			}
		}
		break;

		case 2: {
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					requestSetSound(2, trackIndex);
				}
				else {
					requestWriteSettings(2, trackIndex);
				}
			}
		}
		break;

		case 3: {
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					requestSetSound(3, trackIndex);
				} else {
					requestWriteSettings(3, trackIndex);
				}
			}
		}
		break;

		case 4: {
			if (this.shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						// Fallback to the default station name when no description could be built.
						if (description.length() == 0) {
							description = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		}
		break;

		case 6: {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Storing the item and showing dialog 3 starts the fetch, because
					// onPrepareDialog for id 3 reads pendingTrackInfoItem and picks a metadata
					// task.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
		}
		break;

		// Download and play: a PendingIntent is built that starts AudioService on this track,
		// carrying the playlist id, the manager's action prefix, the title and a PendingIntent
		// that reloads the saved playlist, and the download request carries it as its autoplay
		// intent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem2 = playlist.getItem(trackIndex);
				if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
					// Separate request codes from IdGenerator keep the PendingIntents from
					// matching earlier ones that differ only in their extras, which Android would
					// otherwise reuse.
					int requestId = IdGenerator.nextId();
					Playlist plist = playlist;

					String title = audioItem2.title;
					Intent startAutoplayIntent = new Intent("com.lantavel.shakira.audio.action.PLAY", null, this, AudioService.class);
					startAutoplayIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", trackIndex);
					startAutoplayIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
					if (plist != null) {
						startAutoplayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", plist.id);
					}
					startAutoplayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX", Audio557713_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						startAutoplayIntent.putExtra("com.lantavel.shakira.extra.TITLE", title);
					}
					Intent loadIntent = Audio557713_PlaylistManager.createLoadIntent(this, "Audio557713_playlist.json");
					startAutoplayIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, startAutoplayIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem2.url, false, true, autoplayIntent);
						}
						else {
							Intent serviceIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem2.url);
							serviceIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(serviceIntent);
						}
						sendAnalytics = true;
					}
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem audioItem2 = playlist.getItem(trackIndex);
				if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
					// Download the file, but don't play it.
					if (audioCacheService == null) {
						intent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem2.url);
						intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
						serviceSend = true;
					}
					else {
						audioCacheService.download(audioItem2.url);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the selection is consumed with
			// no effect.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem2 = playlist.getItem(trackIndex);
				if (audioItem2 != null) {
					audioCacheService.cancelDownload(audioItem2.url);
				}
			}
			break;

		case 14:
		// Groups 14 and 15 play the row directly and count for analytics.
		case 15: {
			playTrack(trackIndex);
			sendAnalytics = true;
		}
		break;

		case 16: {
			// Pause and stop apply only when the service is on this playlist and the row is its
			// current track; otherwise the selection is consumed with no effect.
			boolean matched = (audioService != null) &&
				(playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())) &&
				(playlist.isCurrentIndex(trackIndex));

			if (matched) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				serviceSend = true;
			}
		}
		break;

		case 17: {
			boolean matched = (audioService != null) &&
				(playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())) &&
				(playlist.isCurrentIndex(trackIndex));

			if (matched) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				serviceSend = true;
			}
		}
		break;

		case 18: {
			// Rewind the track and reset its cached size.
			boolean changed = false;
			if (audioService != null && playlist != null) {
				// On the current track the player also seeks to 0; either way the cached size for
				// the row's URL is zeroed when the cache service is bound.
				boolean matched = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (matched) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		break;

		case 19: {
			if (playlist != null) {
				AudioItem audioItem2 = playlist.getItem(trackIndex);
				if (audioItem2 != null) {
					// Without a bound cache service the delete goes as a DELETE intent sent after
					// the switch.
					if (audioCacheService == null) {
						intent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem2.url);
						serviceSend = true;
					}
					else {
						audioCacheService.deleteCachedFile(audioItem2.url);
					}
				}
			}
		}
		break;

		default:
			return super.onContextItemSelected(item);
		}

		// intent is non-null whenever serviceSend is true, because the two are always assigned
		// together.
		if (serviceSend) {
			startService(intent);
		}
		if (sendAnalytics) {
			getEventKey();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		// Inflates the controls into the view stub, wires the buttons and list, restores dialog
		// and status state from the bundle, then gets the playlist: an expandable one is loaded or
		// awaited from the manager, any other is built from the resource arrays at once.
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557713_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the root id of R.layout.music_controls on the inflated view instead of
			// giving it a new one.
			viewStub.setInflatedId(View.NO_ID);

			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultStationId(this);
		}

		boolean showingDialog;
		if (bundle != null) {
			// A restored info dialog or a pending fetch both count as showing a dialog, which
			// makes the load below use a maximum age of 0.
			showingDialog = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingDialog;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingDialog = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack from the launching intent is played once both playlist and service are
			// ready; -1 means none.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// When the manager is already loading, no new load is started; its broadcast will deliver
		// the playlist, and only the refresh state is restored here.
		if (!Audio557713_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio557713_track_types,
				R.array.Audio557713_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// While a dialog was showing, load the saved playlist without a maximum age.
				startPlaylistLoad(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
			}
			else {
				// Not expandable: the playlist is built from the four resource arrays
				// synchronously and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio557713/playlist_5";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(
					this,
					R.array.Audio557713_track_files,
					R.array.Audio557713_track_titles,
					R.array.Audio557713_track_descriptions,
					R.array.Audio557713_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				refreshAdapter();
			}
		}
		else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio557713_track_types,
					R.array.Audio557713_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio557713_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors come from the theme first; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in the inflated view that onPrepareDialog fills; dialog 3 is
		// an indeterminate progress dialog whose cancel stops the metadata task and removes the
		// dialog so it is rebuilt next time.
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
				setTitle(R.string.audio_context_menu_track_info).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;

		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh entries are removed when not wanted; refreshMenuItem stays null
		// without a refresh action, so showRefreshAction falls back to progressWhenReady.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If we are still updating, show the progress
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch and drops the pending item and the service reference
		// as the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshAdapter can return to it
			// when PLAYLIST_EXPANDED rebuilds the list.
			saveScrollPosition();
			launchPlaylistExpand();
			getEventKey();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.share: {
			String description = "";
			// Prefers the service's now-playing text and remote URL, then the playlist's current
			// item through describeTrack, then the default station name. Example: a remote stream
			// titled News gives listening_to with News, a space, then its URL.
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 &&
					!trackName.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, trackName);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item2.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}

			if (description.length() == 0) {
				description = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			result = true;
		}
		break;

		// The shuffle items leave result false, so the superclass also receives them after the
		// mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		// Saving on each pause keeps the scroll row and current track for restoreScrollPosition.
		super.onPause();
		saveScrollPosition();

		retainingConfig = false;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2 each optional section (artist, album, year, stream status, description) is
		// shown only when its field is non-empty, with heading and separator toggled together.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						titleView.setText(title);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the scroll view has laid out the new
							// description, so scrollTo can reach the saved position.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// For dialog 3 the task depends on the item: live streams use MetadataFetchTask unless
			// hasNewStatus rejects the URL, assets use AssetMetadataTask on an opened file
			// descriptor, and other items use AudioMetadataTask on the URL.
			final AudioItem itemToQuery = pendingTrackInfoItem;
			if (itemToQuery != null) {
				if (itemToQuery.type.isLiveStream()) {
					if (hasNewStatus(itemToQuery.url)) {
						pendingTrackInfoItem = itemToQuery;
						Audio557713LoadCallback callback = new Audio557713LoadCallback(this, itemToQuery);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{itemToQuery.url});
						return;
					}
					showTrackInfo(itemToQuery, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = itemToQuery;
				Audio557713TrackInfoCallback callback = new Audio557713TrackInfoCallback(this, itemToQuery);
				if (itemToQuery.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						String fileName = itemToQuery.url;
						String folder = (playlist != null) ? playlist.folder : null;
						// Asset path is folder/name when the playlist has a folder, else the bare
						// name; example: folder music and url a.mp3 give music/a.mp3.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened the pending state is cleared and
						// Audio557713ShowTrackInfoRunnable is posted to the handler instead of a
						// task.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio557713ShowTrackInfoRunnable(this, itemToQuery));
						}
						return;
					}
				}
				AudioMetadataTask task = new AudioMetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{itemToQuery.url});
				return;
			}
			// With no pending item, for example after the fetch was cancelled,
			// Audio557713TrackInfoErrorRunnable is posted.
			if (handler != null) {
				handler.post(new Audio557713TrackInfoErrorRunnable(this));
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu opens; repeat
		// falls back to the off item for OFF or any other value.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the types from requestSetSound; a grant continues with setAsSound
		// types 1, 2 and 4. A denial or any other code still clears the stored request.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onRestart() {
		// Back from the background, an expandable playlist is refreshed: EXPANDED status triggers
		// a new expansion, SAVED a reload with a maximum age of 86400000 ms (one day); other
		// statuses do nothing.
		super.onRestart();

		// Update the playlist if we need to.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio557713_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				launchPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saves everything onCreate reads back; the dialog scroll is read from the live view only
		// while dialog 2 shows, otherwise the key is omitted and onCreate falls back to 0.
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onStart() {
		// Binds the player only when no bind is pending or active, binds the cache service on each
		// start, registers the three receivers once each, and refreshes the controls from whatever
		// state is known.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.lantavel.shakira.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Paired with the unbindService in onStop, so each start binds the cache service once.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.lantavel.shakira.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
			playbackFilter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, playbackFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playbackFilter.addAction("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playbackFilter.addAction("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playbackFilter.addAction("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playbackFilter.addAction("com.lantavel.shakira.Audio557713.PlaylistManager.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playbackFilter);
			}
		}

		refreshPlaybackUi();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, stops
		// the cache sync, unbinds both services and unregisters every receiver, undoing onStart.
		super.onStop();

		if (playlistExpandable && !Audio557713_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		unbindService(cacheConnection);
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so refreshPlaybackUi and setTrackTitle look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A primary swatch of -1 leaves the controls background alone; the secondary swatch color
		// becomes the accent through applyThemeColors, where -1 falls back to the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			// Set the toolbar color on the music controls.
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(secondaryColor);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint() {
	}

	//----------------------------------------------------------------------------------------------
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}  // end class Audio557713
