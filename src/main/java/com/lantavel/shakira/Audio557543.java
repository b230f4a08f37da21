/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. A bound AudioCacheService handles downloads, and Audio557543_PlaylistManager
 * loads, expands and saves the playlist. onCreate either builds the playlist from resource arrays
 * or asks the manager to load it; the manager's broadcasts hand back a playlist through its static
 * getCurrentPlaylist, which is merged into the player service and given to the adapter. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes each of
 * them, so service-driven UI updates arrive only between those two callbacks. Ringtone,
 * notification and alarm actions keep their pending request in two fields until a permission or
 * settings result consumes or clears them.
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
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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

import com.lantavel.shakira.Playlist.AdvanceReason;
import com.lantavel.shakira.Playlist.PlaylistSource;
import com.lantavel.shakira.Playlist.RepeatMode;
import com.lantavel.shakira.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row-click and context-menu callbacks,
 * which is why refreshList passes this instance three times to the PlaylistAdapter constructor.
 */
public class Audio557543 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialFlag = true;

	/**
	 * Shared static helper; isParentReachable asks it whether the parent screen can be reached for
	 * the "material" style.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Inflated content of dialog 2 (track info). It stays null until onCreateDialog builds that
	 * dialog; onPrepareDialog fills its fields and onSaveInstanceState reads its scroll offset
	 * from it.
	 */
	private View trackInfoView;
	
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service
	 * instead of being built locally. It selects the load path in onCreate, the resync in
	 * onRestart and the save in onStop, and is kept across recreation under
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next arrival of both playlist and service starts track 0 if the service is
	 * stopped, or paused on another playlist. onCreate sets it false, and refreshList and the
	 * player connection clear it once it is used.
	 */
	private boolean needsRefresh;
	
	private boolean retainingInstance;
	/**
	 * Records that the refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found. Saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;

	private int toolbarColor;
	
	private int displayRotation = -1;
	
	/**
	 * Refresh item of the options menu. It is null before the menu is built and whenever
	 * onCreateOptionsMenu removes the item; startRefreshAnimation and stopRefreshAnimation check
	 * for that.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	/**
	 * True while dialog 2 is meant to be visible. It is saved across recreation and, when set,
	 * makes onCreate load the playlist with a max age of 0 milliseconds.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Vertical scroll offset of the track info ScrollView. onSaveInstanceState captures it, and
	 * onPrepareDialog reapplies it through a posted runnable.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text of the five track info sections plus the title, filled by storeTrackInfo and shown by
	 * onPrepareDialog; a null or empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched. It must be set before showDialog(3), because
	 * onPrepareDialog reads it there to start the fetch task; it is saved as a Parcelable so a
	 * recreated activity re-enters that fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cancelled by the progress dialog's cancel listener and by onDestroy;
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URL compared by isDifferentFromLastBad: a live stream whose URL equals it skips the network
	 * fetch and shows empty metadata. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultStationId; the share paths
	 * pass it to StationNames.getName for the fallback text.
	 */
	int themeColor = -1;

	/**
	 * Activity's playlist. When the bound service already holds a playlist that isSameAs this one,
	 * the field is replaced by the service's instance, so both then share one object.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Pending sound request: pendingPermissionRequest holds the type (1 ringtone, 2 notification,
	 * 3 alarm) and pendingSoundType holds the playlist index of the chosen track, not a
	 * RingtoneManager type. -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingSoundType = -1;

	/**
	 * Background task started each time the cache service connects; onStop cancels it.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private Toast toast = null;
	/**
	 * Tint colours for the player controls; applyThemeColors replaces both, and the indicator
	 * updates choose between them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * audioService is set by playerConnection and cleared only in onDestroy. serviceBinding marks
	 * a bind that has been requested but not yet connected, so onStart does not bind twice.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each receiver is null while unregistered; onStart registers only the null ones and onStop
	 * unregisters and nulls them again.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Feature switches for the share items and the three sound actions; the menu builders and
	 * onContextItemSelected both check them.
	 */
	private boolean shareMenuAllowed = true;
	private boolean shareContextAllowed = true;
	private boolean alarmAllowed = true;
	private boolean notificationAllowed = true;
	private boolean ringtoneAllowed = true;

	/**
	 * View caches looked up lazily by their setters; onStop drops trackTitleView and seekBar so
	 * they are looked up again after restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingLoader;

	private boolean cacheBound;

	/**
	 * Phase of the blinker: each tick shows the current-time text when true, hides it when false,
	 * then flips this flag.
	 */
	private boolean titleBlinkVisible = false;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle. It is saved and restored, and compared with the no_track
	 * string to tell a placeholder from a real title.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Created during construction, so it posts to the main thread's looper; track info results are
	 * posted through it to touch dialogs safely.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, either in refreshList or when the player service connects, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Static helpers that reset one field of the given instance and return the reset value (here
	 * autoPlayTrack to -1), letting a caller reset and use the value in one expression.
	 */
	static int access$1000(Audio557543 audio) {
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean access$1300(Audio557543 audio) {
		audio.needsRefresh = false;
		return false;
	}

	static AudioCacheApi access$1800(Audio557543 audio) {
		audio.pendingLoader = null;
		return null;
	}

	/**
	 * Static pass-throughs to private instance methods, taking the activity as the first argument.
	 */
	static void access$2700(Audio557543 audio, AudioItem audioItem, TrackMetadata trackInfo) {
		audio.storeTrackInfo(audioItem, trackInfo);
	}

	/**
	 * Returns a constant without reading any state; the same holds for the other no-argument
	 * boolean helpers below.
	 */
	static boolean access$2800() {
		return true;
	}

	static boolean access$2900(Audio557543 audio, String fileName) {
		return audio.isCachedFilePresent(fileName);
	}

	/**
	 * Formats a playback position with TimeFormatter, the same formatter the seek bar code uses.
	 */
	static String access$3200(int position) {
		return TimeFormatter.format(position);
	}

	static void showTrackInfo(Audio557543 audio, AudioItem audioItem, TrackMetadata trackInfo) {
		audio.showTrackInfo(audioItem, trackInfo);
	}

	static void access$3400(Audio557543 audio, Playlist newPlaylist) {
		audio.mergePlaylistIntoService(newPlaylist);
	}

	static boolean access$3600() {
		return false;
	}

	static boolean access$4000() {
		return true;
	}

	static boolean access$4400() {
		return false;
	}

	static int access$4600(Audio557543 audio) {
		audio.pendingPermissionRequest = -1;
		return -1;
	}

	static int access$4900(Audio557543 audio) {
		audio.pendingSoundType = -1;
		return -1;
	}

	/**
	 * Resets the saved track info scroll offset to 0 and returns it.
	 */
	static int resetTrackInfoScroll(Audio557543 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Clears the pending fetch item and task; used together when a fetch ends or is abandoned.
	 */
	static AudioItem clearPendingTrackItem(Audio557543 audio) {
		audio.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio557543 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	static void access$6400(Audio557543 audio) {
		audio.resetSeekBar();
	}

	static void access$6700(Audio557543 audio) {
		audio.startTitleBlink();
	}

	static void access$7100(Audio557543 audio) {
		audio.updateModeIndicators();
	}
	
	/**
	 * Negative positions, such as the -1 an adapter reports for a row no longer bound, are
	 * ignored; any other position is played through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id carries the playlist position, which
	 * onContextItemSelected reads back with getGroupId and getItemId. An invalid position builds
	 * no menu at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// The track info entry (group 6) appears only when the row resolves to an item;
			// without one the header falls back to a generic title.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry additionally needs a phone radio, because setRingtoneOrSound refuses
		// ringtones on devices without telephony.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextAllowed) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Download-related groups 11, 12, 13 and 16 to 19 are offered only for downloadable items
		// that are not live streams, matching the checks repeated in onContextItemSelected.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
			contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
			contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
			contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
			contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio557543_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Named preference file that holds the persisted repeat and shuffle modes. It differs from
	 * getPreferences, which saveListPosition and restoreListPosition use for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lantavel.shakira.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsThenSet. If the user granted write-settings
	 * access and a request is still pending, the flow continues with the storage-permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// returning from Write Settings preference screen
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
					requestAndSetRingtone(pendingPermissionRequest, pendingSoundType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingSoundType = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service before sending the play action, so the
	 * service plays what this screen shows. Previous and next go through the service only when it
	 * already plays this playlist; otherwise they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service plays the playlist's current index, or index 0 when there is no
				// playlist.
				intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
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
		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist returns true only when audioService is non-null, so the
			// dereference inside this branch is guarded.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes and shows a toast naming the new state.
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the playlist position stored by onCreateItemContextMenu; -1 means the item
	 * did not come from that menu and goes to the superclass. Groups that reach the end of the
	 * switch report the selection as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Sound groups 1 to 3 share one flow: write-settings access is checked first, then
		// requestAndSetRingtone checks storage permission; the first argument is the sound type
		// and the second the playlist index.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestAndSetRingtone(1, index);
				} else {
					requestWriteSettingsThenSet(1, index);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestAndSetRingtone(2, index);
				} else {
					requestWriteSettingsThenSet(2, index);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestAndSetRingtone(3, index);
				} else {
					requestWriteSettingsThenSet(3, index);
				}
			}
			break;
		case 4:
			if (shareContextAllowed) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The share text is the track label; when it is empty the station name
						// from themeColor is used instead.
						String text = buildTrackLabel(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// The item is stored before showDialog(3), since onPrepareDialog for that id
					// reads pendingTrackItem to start the metadata fetch.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 14:
		// Groups 14 and 15 have no entries in onCreateItemContextMenu but are still handled here
		// as play-this-track.
		case 15:
			playTrack(index);
			
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (audioService != null && playlist != null) {
				// Pause (16) and stop (17) act only when the service holds this same playlist and
				// the chosen row is its current index; other rows are ignored.
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrent) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrent) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// Rewind (18): for the row being played, the service seeks to 0 and the cached item
			// size is reset; for any other row only the cached size is reset. The rows are redrawn
			// whenever either happened.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrent) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					
					if (cacheService != null) {
						String url = playlist.getUrl(index);
						cacheService.setItemSize(url, 0);
					}
					changed = true;
				} else if (cacheService != null) {
					String url = playlist.getUrl(index);
					cacheService.setItemSize(url, 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// When the cache service is bound, the download is requested directly;
					// otherwise a DOWNLOAD intent starts the service with AUTOPLAY false.
					if (cacheService != null) {
						cacheService.download(audioItem.url);
					} else {
						Intent intent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Download-and-play (11) builds a PLAY intent for AudioService, wraps it in a
					// PendingIntent and gives it to the cache service to fire once the download is
					// done.
					int requestId = IdGenerator.nextId();
					
					// Local copy of the field, captured so the intent extras below read one
					// consistent reference.
					Playlist playlist = this.playlist;
					String title = audioItem.title;
					
					Intent playIntent = new Intent("com.lantavel.shakira.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
					
					if (playlist != null) {
						playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", playlist.id);
					}
					
					playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX", Audio557543_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.lantavel.shakira.extra.TITLE", title);
					}

					// A second PendingIntent lets the player reload the saved playlist JSON, so it
					// can rebuild the playlist named by PLAYLIST_ID when it runs.
					Intent loadIntent = Audio557543_PlaylistManager.createLoadIntent(this, "Audio557543_playlist.json");
					// Each PendingIntent gets a fresh request code from IdGenerator.
					// PendingIntents that differ only in extras count as the same intent, so a
					// reused code would return an earlier PendingIntent carrying old extras.
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
					playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
							intent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getEventPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 13:
			// Cancel (13) needs a bound cache service; there is no intent fallback as for download
			// and delete.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.url);
					} else {
						Intent intent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved state, reads the
	 * launch extra, and then either asks the manager for the playlist or builds it locally.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557543_activity_title);
		
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// Passing -1 (View.NO_ID) keeps the ids defined inside the inflated layout, so the
			// findViewById calls below still find the buttons.
			controlsStub.setInflatedId(-1);

			View controlsInflated = controlsStub.inflate();
			if (controlsInflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility many times; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor starts at -1 and is replaced once with the default station id.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultStationId(this);
		}
		
		// State information we will pick up from bundle.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A saved pending track item also counts as restoring track info, because
			// onPrepareDialog will restart its fetch after recreation.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved status text to the title view straight away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 means the launch intent asked for no automatic playback.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		
		needsRefresh = false;
		// When the manager is already loading, no second load is started. The manager's broadcast
		// will deliver the playlist, and here only the refresh flags are restored on a first start
		// and the animation resumed if an expansion is running.
		if (!Audio557543_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio557543_track_types,
					R.array.Audio557543_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
			
				long maxAge;
				
				// While the track info dialog is shown or being restored, load with a max age of 0.
				if (!showingTrackInfo && !restoringTrackInfo) {
					// DAY_IN_MILLIS is 86,400,000, so a saved playlist file up to one day old is
					// accepted.
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAge = 0;
				}
				
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built locally from four parallel resource arrays.
				// Its id is the class name, as in expandPlaylist, so both paths give the playlist
				// the same id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio557543/playlist_1";
				
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio557543_track_files,
						R.array.Audio557543_track_titles,
						R.array.Audio557543_track_descriptions,
						R.array.Audio557543_track_types);
				
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				
				// Attaches the adapter and handles any pending autoplay now, since no manager
				// broadcast will arrive for a local playlist.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this,
						R.array.Audio557543_track_types,
						R.array.Audio557543_track_files);
				
				playlistExpandable = refreshNeeded;
			}
			
			if (Audio557543_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to resolve the colours from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Id 3 is the progress dialog shown while metadata loads; id 2 is the track info dialog. Other
	 * ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 3:
			ProgressDialog gettingTrackDialog = new ProgressDialog(this);
			dialog = gettingTrackDialog;
			
			gettingTrackDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackDialog.setIndeterminate(true);
			
			gettingTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog(3) builds a fresh one and onPrepareDialog starts a new
					// fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
			// the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not
					// reopened after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * A null URL gives false, so a live stream without a URL also skips the network fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}
	
	// Builds the "listening to" text for a track.
	private String buildTrackLabel(AudioItem audioItem) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
		// remote item then has a space and its URL appended. With no title the label is just the
		// URL, and every result is wrapped in the listening_to format string.
		String trackLabel = "";
		
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					trackLabel = audioItem.url;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Parentheses are added only when at least one of artist, album or year is
				// present; a title alone is used as is.
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel = trackTitle + " (";
			
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}
					
					trackLabel += ")";
				} else {
					trackLabel = trackTitle;
				}
				
				if (audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.url;
				}
			}
		}
		
		return getString(R.string.listening_to, trackLabel);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; the bindings themselves are
	 * undone earlier in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is pinned to the toolbar when sharing is allowed, otherwise removed. The
	 * refresh item stays only when refreshNeeded is set, and a refresh animation requested before
	 * the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Refresh saves the list position before expanding, so the list can scroll back to the same
	 * row once the expanded playlist arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;

		switch (itemId) {
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String trackLabel = "";
			
			// While the service has a track, its now-playing text is preferred, ignoring the
			// no_track placeholder, and a remote item's URL is appended. Otherwise the label comes
			// from the local playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackLabel = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackLabel = buildTrackLabel(playlist.getCurrentItem());
			}
			
			// Fallback when neither source gave text: "listening to" plus the station name.
			if (trackLabel.length() == 0) {
				trackLabel = getString(R.string.listening_to, StationNames.getName(this, themeColor));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);

			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass also receives these selections.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// The Activity is losing focus; save the list position.
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a configuration-change retain and the next pause.
		retainingInstance = false;
	}

	/**
	 * For dialog 2 each section (artist, album, year, stream info, description) shows its heading,
	 * divider line and text only when its value is non-empty. For dialog 3 it starts the metadata
	 * fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					// A missing title shows the track_has_no_title string instead of an empty
					// field.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}
					titleText.setText(title);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistText2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistText2 != null) {
						artistText2.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistText2 != null) {
						artistText2.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumText2 = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumText2 != null) {
						albumText2.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumText2 != null) {
						albumText2.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearText2 = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearText2 != null) {
						yearText2.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearText2 != null) {
						yearText2.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastText2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastText2 != null) {
						shoutcastText2.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastText2 != null) {
						shoutcastText2.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionText2 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionText2 != null) {
						descriptionText2.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionText2 != null) {
						descriptionText2.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the current layout pass;
							// scrolling a ScrollView whose content has no height yet would be
							// clamped to 0.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
							});
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams use MetadataFetchTask on their URL unless the URL matches
				// lastBadHtml, in which case empty metadata is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastBad(audioItem.url)) {
						pendingTrackItem = audioItem;

						Audio557543LoadCallback callback = new Audio557543LoadCallback(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					
					Audio557543TrackInfoCallback callback = new Audio557543TrackInfoCallback(this, audioItem);
					
					// Asset tracks are read through an AssetFileDescriptor, other tracks by URL
					// through AudioMetadataTask.
					if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						
						try {
							String filePath = audioItem.url;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist's folder: folder "music"
							// and URL "a.mp3" open "music/a.mp3". An empty or missing folder
							// leaves the URL unchanged.
							if (assetFolder != null && !"".equals(assetFolder)) {
								filePath = assetFolder + "/" + filePath;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio557543ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						AudioMetadataTask task = new AudioMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.url });
					}
				}
			} else {
				// Shown without a pending item (for example, if the dialog is prepared with
				// nothing selected), an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio557543TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the current modes; a repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed by requestAndSetRingtone, and pendingSoundType
	 * still holds the playlist index. The pending fields are cleared afterwards in every case,
	 * including denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingSoundType = -1;
	}

	/**
	 * On return to the screen an expandable playlist is resynced from the manager's status:
	 * EXPANDED triggers another expansion, SAVED a load accepting files up to a day old, and any
	 * other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio557543_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	// When the state is restored, it is called after onStart.
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate. The scroll offset is captured only while the info
	 * dialog shows; otherwise the key is left out and onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollviewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollviewView != null) {
				trackInfoScrollY = scrollviewView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is done or in progress. The cache service
	 * is bound on every start, pairing the unconditional unbind in onStop. The UI is then
	 * refreshed from whatever service state is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent serviceIntent = new Intent("com.lantavel.shakira.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioReceiver == null) {
			// Playback broadcasts: state, now-playing text, position, track change and errors.
			// They are delivered through LocalBroadcastManager, so only this process's senders
			// reach them.
			IntentFilter audioFilter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lantavel.shakira.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Playlist manager results for this screen, including the ERROR action used to stop
			// the refresh animation.
			IntentFilter playlistFilter = new IntentFilter("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops cached views, reversing onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio557543_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		unbindService(cacheConnection);
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		// -1 means no swatch colour; the controls bar keeps its current background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		// A foreground of -1 makes applyThemeColors resolve colours from the theme instead.
		applyThemeColors(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so the check returns true.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// Asks for storage permission if needed, otherwise sets the sound right away.
	private void requestAndSetRingtone(int requestType, int index) {
		// Stored first because the rationale dialog's listeners and onRequestPermissionsResult
		// read these fields later. The request type doubles as the permission request code, so the
		// result callback can map it back to a sound type.
		pendingPermissionRequest = requestType;
		pendingSoundType = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int okCancel) {
							// OK requests the permission using the stored type as request code;
							// Cancel and any other button drop the pending request.
							switch (okCancel) {
						    case DialogInterface.BUTTON_POSITIVE:
								// User clicked OK button.
								ActivityCompat.requestPermissions(Audio557543.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
						    	break;
						    case DialogInterface.BUTTON_NEGATIVE:
						    default:
						    	// User cancelled the dialog.
						    	pendingPermissionRequest = -1;
						    	pendingSoundType = -1;
						    	break;
						    }
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// User cancelled the dialog.
					    	pendingPermissionRequest = -1;
					    	pendingSoundType = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// With permission already granted the sound is set immediately and the pending fields
			// are cleared, since no callback will follow.
			switch (requestType) {
			case 1:
				setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			pendingPermissionRequest = -1;
			pendingSoundType = -1;
		}
	}

	// Asks the user to allow writing system settings, then continues in onActivityResult.
	private void requestWriteSettingsThenSet(int requestType, int index) {
		pendingPermissionRequest = requestType;
		pendingSoundType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int okCancel) {
					switch (okCancel) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user grants write-settings access to
						// this package; request code 50 is matched in onActivityResult, which
						// resumes the flow.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.lantavel.shakira"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User cancelled the dialog.
						pendingPermissionRequest = -1;
						pendingSoundType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// User cancelled the dialog.
					pendingPermissionRequest = -1;
					pendingSoundType = -1;
				}
			});
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; callers pass only the
	 * three constants, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundName;
		
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
        	soundName = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
        	soundName = getString(R.string.notification_sound);
        	break;
        case RingtoneManager.TYPE_ALARM:
        	soundName = getString(R.string.alarm_sound);
        	break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return soundName;
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony when setting a ringtone. Each failure shows a toast; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtoneOrSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
			.show();
			return;
		}
		
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", audioItem);
				serviceIntent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the manager to read the playlist JSON, accepting it only if younger than maxAge
	 * milliseconds. It answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lantavel.shakira.Audio557543.PlaylistManager.action.LOAD", null, this, Audio557543_PlaylistManager.class);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557543_playlist.json");
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		
		// The first fully visible row is saved; when none is fully visible (NO_POSITION) row 0 is
		// stored.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}

		prefsEditor.putInt("listIndex", listIndex);

		if (playlist != null) {
			// Playback state and current track are stored with the list index, but
			// restoreListPosition reads back only listIndex.
			prefsEditor.putString("playerState", playlist.playerState.name());
			prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		
		// commit writes synchronously, so the values are on disk before onPause returns.
		prefsEditor.commit();
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		int listIndex = prefs.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and persists
	 * it under "REPEAT_MODE". A null or empty message, as passed by the menu path, shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private RepeatMode readRepeatPref() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF's name, so whenever the preferences are available the result is
			// non-null. RepeatMode.valueOf throws IllegalArgumentException for a stored name
			// matching no constant.
			String repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	/**
	 * The stored preference wins. Playlist, service and finally OFF are consulted only when no
	 * preferences object was obtained.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = readRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	
	/**
	 * With foreground -1 the primary colour comes from the toolbar theme, kept unchanged if the
	 * theme attribute does not resolve. The secondary colour is derived from the primary by the
	 * theme. Primary tints the transport buttons and time and title texts; secondary tints the
	 * shuffle and repeat indicators.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			primaryColor = foregroundColor;
		}

		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}
	
	
	private ShuffleMode readShufflePref() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL's name; valueOf throws
			// IllegalArgumentException for an unknown stored name.
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeString);
		}

		return shuffleMode;
	}

	/**
	 * Same order of sources as getRepeatMode: preference first, then playlist, service and
	 * SEQUENTIAL only when no preferences were available.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = readShufflePref();
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Choosing SHUFFLE reshuffles the local playlist each time. The service's playlist is shuffled
	 * only when there is no local playlist or its order differs from the local one, and in either
	 * case the mode is persisted and the indicator redrawn.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Seeds the manager with an empty playlist carrying the name, source, modes and id, then sends
	 * the resource array ids it should expand from. SAVE_AFTER_EXPANDING makes the manager write
	 * the JSON file, and the result comes back as PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lantavel.shakira.Audio557543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557543_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio557543/playlist_1";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		
		Audio557543_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557543_track_files);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557543_track_titles);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557543_track_descriptions);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557543_track_types);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557543_playlist.json");
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lantavel.shakira.Audio557543.PlaylistManager.action.SAVE", null, this, Audio557543_PlaylistManager.class);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557543_playlist.json");

		// The playlist is handed over through the manager's static holder before startService, so
		// the service finds it there when the SAVE action runs.
		Audio557543_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls back to the
	 * saved row. With both playlist and service present, a pending autoPlayTrack or needsRefresh
	 * starts playback when the service is stopped, or paused on a different playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if ((recyclerView.getAdapter() == null)) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557543));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		
		if (!(playlist == null || audioService == null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: service paused on this same playlist, so nothing starts and the user's
				// paused track is kept; service stopped, so the requested track plays.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsRefresh) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither request pending: needsRefresh is left as it is.
				return;
			}
			needsRefresh = false;
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track.
	private void mergePlaylistIntoService(Playlist newPlaylist) {
		// If the service holds this screen's playlist object, only the playback state is copied.
		// If it holds an unrelated playlist, nothing changes. Otherwise the service's current
		// track is located in the new playlist before the swap.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.equals((Object) playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentIndex = currentPlaylist.getCurrentIndex();
					// Example: the service plays URL X, its playlist index no longer points at X,
					// and X is row 5 of the new playlist. Lookup by item then by URL yields 5, and
					// the new playlist's current index becomes 5.
					if (currentIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist inherits the service's playback state, so the rows show the
				// right playing or paused marker.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Sets the local cursor, then starts the service on that index only if the adapter has an item
	 * there and a service is known. When the service is not bound yet, the same play intent is
	 * used to bind it.
	 */
	private void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentIndex(id);
		}
		
		AudioItem audioItem;
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(id);
		} else {
			audioItem = null;
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", id);
			startService(intent);
			
			// Dropping the cached title view makes updatePlaybackUi treat the title as missing and
			// take the new track's now-playing text.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state keeps the latest
		// title.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Expands the action view of the refresh item if it exists. Otherwise refreshAnimating stays
	 * true and onCreateOptionsMenu starts the animation once the item is found.
	 */
	private void startRefreshAnimation() {
		boolean needsAnimationStart;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needsAnimationStart = false;
		} else {
			needsAnimationStart = true;
		}
		refreshAnimating = needsAnimationStart;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		refreshAnimating = false;
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the cache service reports.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Looks up the seek bar again on every call. When the service is missing or plays another
	 * playlist, the controls reset to 0:00 and the no_track title. Otherwise they take duration,
	 * position and title from the service.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			
			stopTitleBlink();

			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when it is missing or still the placeholder, keeping
			// stream text already set by a broadcast.
			if (trackTitleView == null || statusText == null 
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getCurrentPosition();
			// A position or duration of -1 from the service is shown as 0:00.
			if (position != -1) {
				seekBar.setProgress(position);

				String timeStr = TimeFormatter.format(position);
				setCurrentTimeText(timeStr);
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1) {
				String timeStr = TimeFormatter.format(duration);
				setTotalTimeText(timeStr);
			} else {
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// While playing, the progress updater is scheduled one second out; it reschedules
				// itself as long as playback continues.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when the service plays this playlist; the time
				// label follows the drag either way.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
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
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing this playlist; exactly one of play and pause is
		// visible after the call.
		boolean show = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the primary
	 * colour and OFF with the secondary one.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;

			switch (repeatMode) {
			case ALL_TRACKS:
				color = primaryColor;
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;
			case ONE_TRACK:
				color = primaryColor;
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE is tinted with the primary colour and SEQUENTIAL with the secondary one.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
				color = secondaryColor;
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick mode changes replace the visible message instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String questionText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(questionText)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return ("Audio".toLowerCase() + "_event");
	}

	// Fills the track info fields shown by the track info dialog.
	private void storeTrackInfo(AudioItem audioItem, TrackMetadata trackInfo) {
		String shoutcastText;
		// Compared by reference with the TrackMetadata.empty() instance. With metadata, a
		// non-empty song title is appended to the item title after a blank line, and the stream
		// info lists status, current and unique listeners, peak, maximum and bitrate on separate
		// lines.
		if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
					: audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared for every track, so only title, stream info and
		// description can appear in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once. The dialog work is posted to the main thread: remove the
	 * progress dialog, store the fields, reset the scroll and show dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					storeTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.url);
				}
			});
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	private void stopTitleBlink() {
		// Stopping restores the current-time view to visible, so it is not left hidden mid-blink.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Ignores every playback broadcast unless the service plays this screen's playlist.
	 * STATE_CHANGED carries the state's enum name, and each state sets buttons, title, seek bar
	 * and blink; the rows are redrawn after any state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
				String eventName = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
				
				intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(eventName);
				switch (ps) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Preparing already shows the pause button so the user can stop a slow start;
					// the position resets to 0:00 for the new track.
					updatePlayPauseButtons(true);

					stopTitleBlink();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);

					stopTitleBlink();
				
					// On stop a real title is blanked; the no_track placeholder is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();

					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts move the seek bar and time label; a missing extra counts
					// as 0.
					int position = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows the placeholder; while the service is stopped, incoming text is
				// blanked unless the title is already the placeholder.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)) {
				// We already catch the change to the Preparing state.
			} else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and reconciles cache records with files on disk and with
	 * playback. Saved records whose file is gone become unsaved, DOWNLOADED records become saved
	 * or reset to NONE, and the result reports whether anything changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio557543 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// File checks run only when caching is enabled; with it disabled fileExists stays
				// false, so saved records are marked unsaved and downloaded ones reset to NONE.
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				int size;
				if (activity.audioService != null) {
					boolean updateIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (updateIsCurrent) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// Placeholder when the service plays another playlist; updateIsCurrent is
						// then false, so both checks that use isCurrent also test it first.
						currentTrack = AudioItem.empty();
					}
					
					size = activity.playlist.size();
					// isCancelled is checked for each item, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = AudioItem.areSame(audioItem, currentTrack);

							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.saved) {
									boolean fileExists = false;
									if (keepCached && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.cacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (keepCached && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemSaved(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = item.state;

								// With auto-download on, queued downloadable non-live items are
								// started. Records still marked PLAYING or STREAMING are set to
								// STOPPED unless they are the service's current track.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									if (!updateIsCurrent || !isCurrent) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (updateIsCurrent && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run; no playback states are
					// touched.
					size = activity.playlist.size();
					int i = 0;
					while (i < size && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;

							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.saved) {
									boolean fileExists = false;
									if (keepCached && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (!fileExists) {
										activity.cacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (keepCached && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
										File file = new File(activity.cacheService.getFilePath(item.fileName));
										fileExists = file.exists();
									}
									if (fileExists) {
										activity.cacheService.setItemSaved(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
						++i;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; the rows are redrawn only when the task was not cancelled
			// and reported a change.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Receives SetRingtoneService results; both the success and error actions are accepted and
	 * take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the ringtone was set.
			} else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do on error.
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder wraps a reference to the service; the null checks below cover a reference
			// that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// If the service already holds the same playlist, adopt its instance.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no or an empty playlist receives this screen's playlist. One
				// holding the same playlist has its instance adopted, so screen and service share
				// one object and the adapter shows it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Pending autoplay is handled here for the case where the playlist arrived before
				// the service connected; unlike refreshList it plays regardless of the service's
				// state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared "audio_cache.dat" file and merges this
			// screen's own cache file into it, then starts a fresh sync task so the rows reflect
			// the cache.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio557543_cache.dat");
			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio557543.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			pendingLoader = null;
		}
	};

	/**
	 * Updates the seek bar and time label, then reschedules itself every 1000 ms while the service
	 * plays. The loop ends when playback stops or when onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);

				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Each tick flips the visibility of the current-time text, giving the paused blink;
	 * startTitleBlink and stopTitleBlink start and stop it.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes and merge it into the service; NOT_LOADED falls back to expansion; an ERROR for
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when there is no service,
				// the service has no playlist, or its playlist isSameAs the old one. In those
				// cases the service is given the new playlist below.
				boolean isCurrent = !(audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Audio557543_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistIntoService(playlist);
					refreshList();
					
					updateModeIndicators();
					
					// A freshly loaded playlist is written back through the manager, storing the
					// modes just applied.
					savePlaylist();
					
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			} else if ("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} else if ("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for LOADED, computed against the playlist held before expansion.
				boolean isCurrent = !(audioService == null 
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist currentPlaylist = Audio557543_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistIntoService(playlist);
					refreshList();
					
					updateModeIndicators();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The animation stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
				return;
			} else if ("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
				return;
			} else if ("com.lantavel.shakira.Audio557543.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the STATUS extra
					// names no constant; only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
