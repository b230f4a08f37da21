/*
 * Runs an audio player screen that lists a playlist's tracks, drives playback through a bound
 * AudioService and manages per-track downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays, or loaded and expanded by the
 * Audio557780_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, adapter refresh and service sync. onStart
 * binds both services and registers three local receivers, and onStop undoes each of these and
 * saves an expandable playlist. When the playback connection arrives, the activity reconciles its
 * playlist with the one the service already holds and may start an auto-play track. Context menu
 * entries, told apart by group id, drive the ringtone permission flow, sharing, the two-step track
 * info dialogs and cache actions, while shuffle and repeat modes persist in shared preferences.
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

public class Audio557780 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance of this activity; only isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Vertical scroll offset of the track info dialog's ScrollView: captured in
	 * onSaveInstanceState while the dialog is up, restored in onCreate, and reapplied in
	 * onPrepareDialog through a posted runnable so the scroll happens after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of the track info dialog (id 2); showTrackInfo fills
	 * them, the saved bundle restores them, and onPrepareDialog renders each one, hiding its
	 * heading, divider line and text when the value is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root view inflated for dialog 2 in onCreateDialog; stays null until that dialog has been
	 * created once, and both onPrepareDialog and onSaveInstanceState look up children inside it.
	 */
	private View trackInfoView;

	/**
	 * View references filled lazily by the setters that use them; onStop clears seekBar and
	 * trackTitleView so the next lookup runs against the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True when the resource arrays call for expansion by the playlist manager service; only then
	 * is the playlist saved in onStop and reloaded in onRestart. Kept across recreation through
	 * the saved bundle.
	 */
	private boolean isPlaylistExpandable;
	private boolean isRetainingConfig;
	private boolean autoPlayFirst;
	/**
	 * Metadata task behind the progress dialog (id 3); cancelled when that dialog is cancelled or
	 * the activity is destroyed, and cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Started on each cache service connection and cancelled in onStop, so at most one pass runs
	 * per started period.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * All three receivers register here, so they hear only broadcasts sent inside this app
	 * process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Last text written to the track title view, kept even when the view is absent;
	 * refreshPlaybackUi and the receivers compare it with R.string.no_track before overwriting it.
	 */
	private String statusText;
	/**
	 * Records a request to show the refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private boolean isCacheServiceBound;

	/**
	 * URL compared by isNewErrorHtml; when a live stream's URL equals it, the track info flow
	 * skips the network fetch and shows empty metadata. Declared volatile so a value stored on
	 * another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Last swatch color other than -1 from onToolbarSwatchReady, applied as the controls
	 * background.
	 */
	private int toolbarSwatchColor;

	/**
	 * Request code of the pending ringtone, notification or alarm request, or {@code -1}.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Set to a valid index into {@link #playlist} when {@link #pendingPermissionRequest} is not
	 * {@code -1}
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Contains data on the list of tracks
	 */
	private Playlist playlist;
	/**
	 * Holds the value from StationNames.getDefaultStationId, fetched in onCreate while still -1;
	 * both share paths pass it to StationNames.getName to build fallback share text.
	 */
	int defaultColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Item whose details are being fetched; set before showDialog(3) because onPrepareDialog reads
	 * it, saved as a parcelable so the fetch restarts after recreation, and cleared when results
	 * arrive or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;

	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * primaryColor tints the active controls and indicatorColor the inactive shuffle and repeat
	 * indicators; these defaults hold until applyThemeColors runs at the end of onCreate.
	 */
	private int primaryColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	private AudioService audioService;
	/**
	 * isBindingService stops onStart from binding a second time while a bind is in progress;
	 * onStop resets both flags together after unbinding.
	 */
	private boolean isPlaybackServiceBound = false;
	private boolean isBindingService = false;
	/**
	 * Feature switches for the context menu; each gates both adding an entry and acting on it.
	 */
	private boolean isRingtoneEnabled = true;
	private boolean isNotificationEnabled = true;
	private boolean isAlarmEnabled = true;
	private boolean isShareEnabled = true;
	private boolean showShareMenuItem = true;
	private boolean isTitleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * The rotation of the default display.
	 */
	private int displayRotation = -1;

	/**
	 * If not {@code -1}, the track to start playing once the playlist is ready.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True while dialog 2 is meant to be visible; saved across recreation and, together with a
	 * restored trackInfoItem, makes onCreate load the playlist with a zero max age.
	 */
	boolean isShowingTrackInfo;

	private AudioCacheService cacheService;
	private AudioCacheApi cacheStatusHolder;
	/**
	 * On connection the activity takes the service reference, refreshes the controls, resumes
	 * blinking for a paused track of this list, and reconciles playlists: an empty service gets
	 * this playlist with auto start off, while a service holding the same list lends its own copy.
	 * A pending auto-play index is then played once and cleared.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Every use below checks audioService for null, so a reference that yields no service
			// only leaves the UI in its idle state.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			isPlaybackServiceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				// A paused track of this playlist is shown by blinking the current time view.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing queued: hand it this playlist with auto start off, so
				// binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// Only when the service holds the same list does the activity switch over; a
					// different list in the service is left untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						// Same list: take over the service's copy, which carries the playback state.
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// The index comes from the launching intent's AutoPlayTrack extra; resetting it to
				// -1 after use keeps a later reconnect from restarting the track.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}
			// Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
			// to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isPlaybackServiceBound = false;
		}
	};
	/**
	 * On connection the cache service switches to the shared cache file, merges in the file named
	 * for this activity, then a new CacheSyncTask reconciles cached states with the playlist;
	 * onStart binds on every start, so this pass reruns each time.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			isCacheServiceBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio557780_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio557780.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isCacheServiceBound = false;
			cacheStatusHolder = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible; started while playback is
	 * paused, and stopBlinking ends it with the view forced visible.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(isTitleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				isTitleBlinkVisible = !isTitleBlinkVisible;
			}
		}
	});

	/**
	 * Reads the position once per run and reposts itself every 1000 ms only while the service
	 * reports playing, so the loop ends on pause or stop and resumes when refreshPlaybackUi sees
	 * playback again. A position of -1 sets progress -1 and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio557780.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Static entry point that lets callbacks in other classes reach the private showTrackInfo.
	 */
	static void showTrackInfo(Audio557780 audio, AudioItem item, TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Builds the listening_to text from title, album, artist and year, in that order, with the URL
	 * appended for remote items. Example: title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)". An item with no title falls back to its URL alone, and a null item
	 * passes an empty string to the format.
	 */
	private String buildListeningToText(AudioItem currentItem) {
		String result = "";
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
			String title = currentItem.title;
			String album = currentItem.album;
			String artist = currentItem.artist;
			String year = currentItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				title += " (";
				if (hasAlbum) {
					title += album;
					if (hasArtist) {
						title += ", " + artist;
					}
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasArtist) {
					title += artist;
					if (hasYear) {
						title += ", " + year;
					}
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}
			result = title;
			// Remote items append the URL after a space so shared text carries a playable link.
			if (currentItem.isRemote()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += currentItem.url;
			}
		}
		else if (currentItem != null && currentItem.url != null && currentItem.url.length() > 0) {
			result = currentItem.url;
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound, as the switch
	 * below maps them. The code and track are stored first because the permission flow finishes in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. With storage access already
	 * granted, setAsRingtone runs at once and the pending values are cleared.
	 */
	private void setTrackAsSound(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the confirm dialog explains the request first; OK asks for
			// the permission under the pending code, while Cancel or back clears the pending
			// state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int button) {
								switch (button) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio557780.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									break;
								}
									default: {
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Any other request code falls through to clearing the pending state without setting
			// anything.
			int ringtoneType = 0;
			switch (requestCode) {
				case 1: {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				}
				case 2: {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				}
				case 3: {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackIndex, ringtoneType);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its max age extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.lantavel.shakira.Audio557780.PlaylistManager.action.LOAD", null,
				Audio557780.this, Audio557780_PlaylistManager.class);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557780_playlist.json");
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * These static helpers let outside callbacks reset one field each; every one returns the value
	 * it stored.
	 */
	static int resetTrackInfoScroll(Audio557780 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackItem(Audio557780 audio) {
		audio.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio557780 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Called when a metadata fetch ends, so it clears the task and item first; the dialog work is
	 * posted to mainHandler to run on the UI thread. The runnable drops the progress dialog (id
	 * 3), fills the trackInfo fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem selectedItem,
							   final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					// With metadata present, the title gains the song title after a blank line and
					// listener statistics fill the shoutcast text; otherwise only the item's own
					// title and description are shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio X" with song title "Tune" becomes "Radio
							// X", an empty line, then "Tune".
							trackInfoTitle = selectedItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = selectedItem.title;
						}
						// Any nonzero status counts as online.
						shoutcastInfo += getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = selectedItem.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for items shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;
					trackInfoScrollY = 0;
					isShowingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(selectedItem.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode resets
	 * the drawable and uses the inactive indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling when it is turned on, and then to
	 * the service's playlist. The service copy is reshuffled only when its order differs, so when
	 * both point to the same object it is not shuffled twice. The mode is persisted as
	 * PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primaryColor as
	 * active, while OFF and anything else use indicatorColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(Audio557780.this,
							R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator and persists it as
	 * REPEAT_MODE; a null or empty toastMessage suppresses the toast, which the options menu path
	 * relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener receives both OK and Cancel clicks, so callers must switch on the button
	 * id; back dismisses through cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   final DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		confirmDialog.show();
	}

	/**
	 * Play and pause are mutually exclusive: pause is shown only when the service is playing and
	 * holds this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks that the file exists at the
	 * path the service reports for it.
	 */
	private boolean isCachedFileAvailable(String cachedName) {
		return cacheService != null && cachedName != null && cachedName.length() > 0
				&& new File(cacheService.getFilePath(cachedName)).exists();
	}

	/**
	 * True for any non-null URL other than lastBadHtml; a null URL gives false.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the system cannot write settings: stores the pending request, then OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * handles; Cancel or back clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lantavel.shakira"));
								startActivityForResult(intent,
										50);
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service's
	 * playlist is neither the activity's current object nor the same list as the new one, nothing
	 * changes. Otherwise the service's index is kept when it still points at the service's current
	 * item, else the item is searched in the new list, first as an item and then by URL. Example:
	 * service playing an item that sits at index 2 of the new list gives setCurrentIndex(2).
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// A -1 index or one pointing at a different item means the index cannot be
					// trusted, so the search runs.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// Invalid results, including -1 from both failed searches, leave the new
					// playlist's own index in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state into the new playlist before the service
				// adopts it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A swatch of -1 derives primaryColor from the toolbar theme's primary color, keeping the old
	 * value when no toolbar theme is set; any other swatch is used as is. indicatorColor is the
	 * toolbar theme's secondary color, falling back to primaryColor, and both tint the transport
	 * controls.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		} else {
			primaryColor = swatchColor;
		}
		indicatorColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
			indicatorColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = ((TextView) findViewById(R.id.track_title));
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index yields an
	 * item, the item is not a live stream and, for ringtones only, the device has telephony; the
	 * first failure shows a long toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the type, and reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without a phone
						// radio; only the ringtone type needs one.
						if (hasCellularPhone()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
							return;
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the track in the playlist, then plays only when the adapter supplies the item and
	 * the service is known. The service gets this playlist with auto start off, and playback
	 * starts through an explicit play intent carrying the index. If the service is not bound, the
	 * play intent is also used to bind, and the connection callback refreshes the UI.
	 */
	private void playTrackAt(int audioIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(audioIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Audio557780.this, audioService.getClass());
			playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", audioIndex);
			startService(playIntent);
			// Dropping the cached title view makes refreshPlaybackUi replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			if (!isPlaybackServiceBound) {
				isBindingService = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, and callers pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
			}
		}
		return getString(stringId);
	}

	/**
	 * statusText is set even when the view cannot be found, so saved state and later comparisons
	 * still see the latest text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes an empty base playlist carrying the name, current modes and class-name id as the
	 * manager's current playlist, then asks the manager service to expand it from the four
	 * resource arrays and save it. The answer arrives as PLAYLIST_EXPANDED or ERROR, both of which
	 * end the refresh progress shown here.
	 */
	private void launchPlaylistExpand() {
		Intent intent = new Intent("com.lantavel.shakira.Audio557780.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio557780_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio557780/playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio557780_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio557780_track_files);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio557780_track_titles);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio557780_track_descriptions);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio557780_track_types);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME",
				"Audio557780_playlist.json");
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. A pending auto-play starts only when the service is stopped, or
	 * paused on a different list, so a track already running is not interrupted. The pending index
	 * is consumed either way.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio557780));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();
		if (playlist != null && audioService != null) {
			boolean isPlayingCurrentPlaylist = false;
			if (autoPlayTrackIndex >= 0) {
				isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirst) {
				isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the activity-private file used
	 * for scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lantavel.shakira.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; since loadSavedRepeatMode defaults to OFF whenever preferences
	 * exist, the playlist and service fallbacks apply only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key yields OFF; the stored text must be a RepeatMode constant name, because
	 * valueOf rejects anything else.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();
		return (preferences != null ? Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null);
	}

	/**
	 * A missing key yields SEQUENTIAL; the stored text must be a ShuffleMode constant name.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();
		return (preferences != null ? Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	/**
	 * Reads the row saved by saveListState from the activity-private preferences, defaulting to
	 * the top row.
	 */
	private void restoreListScrollPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, along with the player state and
	 * current track when a playlist exists.
	 */
	private void saveListState() {
		if (playlistLayoutManager != null) {
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list that isSameAs this one, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Writing system settings needs user approval from API 23 on; earlier releases always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Assumes a phone is present when TelephonyManager is unavailable; only PHONE_TYPE_NONE
	 * reports none.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellularPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasCellularPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellularPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call. When the service holds this playlist it enables
	 * seeking, sets range, time labels and title from the service, starts the progress loop if
	 * playing, and installs the seek listener. Otherwise every control returns to the idle state
	 * and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title view is cached, no
					// status exists or the no-track text is showing, so an error message or
					// current title is kept.
					if (trackTitleView == null || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the progress loop's own setProgress calls do not
						// feed back into the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				// Clear selections in UI
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the activity's playlist as the manager's current one, then starts a SAVE to the
	 * JSON file; the PLAYLIST_SAVED answer is not acted on.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lantavel.shakira.Audio557780.PlaylistManager.action.SAVE", null,
				Audio557780.this, Audio557780_PlaylistManager.class);
		intent.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME",
				"Audio557780_playlist.json");
		Audio557780_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Acts only when the time view is known, and forces it visible so blinking cannot leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Track info needs an item, the ringtone entry needs a
	 * phone, and the cache and playback group (11 to 19) appears only for downloadable items that
	 * are not live streams.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (isRingtoneEnabled) {
				if (hasCellularPhone()) {
					contextMenu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (isNotificationEnabled) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (isAlarmEnabled) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (isShareEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
				contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
				contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio557780_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen; if writing is now allowed and a
	 * request is pending, setTrackAsSound resumes it, which may still ask for storage access.
	 * Otherwise the pending state is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setTrackAsSound(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
	 * Previous and next go through the service only when it holds this playlist; otherwise they
	 * move the local selection and redraw the list. Shuffle toggles on and off, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Audio557780.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio557780.this, audioService.getClass());
					startService(pauseIntent);
				}
				return;
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							Audio557780.this, audioService.getClass());
					startService(stopIntent);
				}
				return;
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(
							audioService.getPrevAction(), null,
							Audio557780.this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio557780.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				return;
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(), null,
							Audio557780.this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio557780.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return;
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row index set in
	 * onCreateItemContextMenu; an item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			switch (groupId) {
				case 1: {
					// Groups 1 to 3 need write-settings access first; without it,
					// requestWriteSettingsPermission stores the request and onActivityResult
					// resumes it.
					if (isRingtoneEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(1,
									itemId);
						} else {
							requestWriteSettingsPermission(
									1, itemId);
						}
					}
					return true;
				}
				case 2: {
					if (isNotificationEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(2,
									itemId);
						} else {
							requestWriteSettingsPermission(
									2, itemId);
						}
					}
					return true;
				}
				case 3: {
					if (isAlarmEnabled) {
						if (canWriteSettings()) {
							setTrackAsSound(3, itemId);
						} else {
							requestWriteSettingsPermission(3,
									itemId);
						}
					}
					return true;
				}
				case 4: {
					if (isShareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String shareText = buildListeningToText(audioItem);
								// When no text could be built, the default station name fills the
								// listening_to format.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											StationNames.getName(this, defaultColor));
								}
								Intent shareIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										android.content.Intent.EXTRA_TEXT, shareText);
								intent = shareIntent;
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				}
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// trackInfoItem must be set before showDialog(3), because
							// onPrepareDialog reads it to choose and start the fetch.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					return true;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent below gets a fresh request code from IdGenerator,
							// so separate downloads do not reuse one another's PendingIntent.
							int requestCode = IdGenerator.nextId();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.lantavel.shakira.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX",
									Audio557780_PlaylistManager.getPrefsPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.lantavel.shakira.extra.TITLE", title);
							}
							// The nested load intent travels inside the play intent as its own
							// PendingIntent, alongside the playlist id and manager prefix.
							Intent loadIntent = Audio557780_PlaylistManager.createLoadIntent(this,
									"Audio557780_playlist.json");
							playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service receives the play PendingIntent directly;
								// otherwise a DOWNLOAD intent carries the URL, AUTOPLAY true and
								// the same PendingIntent as AUTOPLAY_INTENT.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI",
											audioItem.url);
									downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Without a bound cache service the download is requested through an
							// intent with AUTOPLAY false.
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI",
										audioItem.url);
								downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.download(audioItem.url);
							}
						}
					}
					return true;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					return true;
				}
				case 14:
				case 15: {
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track.
						boolean isPlayingCurrentPlaylist =
								(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
						if (isPlayingCurrentPlaylist) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(), null,
									Audio557780.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean isPlayingCurrentPlaylist =
								(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
						if (isPlayingCurrentPlaylist) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(
									audioService.getStopAction(), null,
									Audio557780.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean isChanged = false;
						// Rewind seeks to 0 only for the current track of this playlist; the
						// cached size reset to 0 is also applied to other rows when the cache
						// service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUrl(itemId), 0);
							}
							isChanged = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUrl(itemId), 0);
							isChanged = true;
						}
						if (isChanged) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Deletion goes through a DELETE intent when the cache service is not
							// bound.
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.lantavel.shakira.extra.FROM_URI",
										audioItem.url);
								startService(deleteIntent);
							} else {
								cacheService.deleteCachedFile(audioItem.url);
							}
						}
					}
					return true;
				}
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up controls, listeners and the recycler, restores dialog and status state, reads the
	 * auto-play index, then obtains the playlist. If the manager service is already loading or
	 * expanding, no new request starts and only the refresh progress is shown for an expansion. A
	 * non-expandable playlist is built at once from resource arrays; an expandable one is loaded
	 * from its saved file.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557780_activity_title);
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 lets the inflated controls layout keep its own id.
			controlsViewStub.setInflatedId(-1);
			View inflated = controlsViewStub.inflate();
			if (inflated == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton.setOnClickListener(this);
		}
		ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton.setOnClickListener(this);
		}

// START - add code to respond to taps of shuffle and repeat indicators

		ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			shuffleImageButton.setOnClickListener(this);
		}
		ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
			repeatImageButton.setOnClickListener(this);
		}

// END

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		if (defaultColor == -1) {
			defaultColor = StationNames.getDefaultStationId(this);
		}
		boolean isRestoringTrackInfo;
		if (savedInstanceState != null) {
			isRestoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isShowingTrackInfo = isRestoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item means the progress dialog was up, so the load below uses a zero max
			// age.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				isRestoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title view is filled from the restored status text before any service connects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			isPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isRestoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Audio557780_PlaylistManager.isLoadingOrExpanding(this)) {
			isPlaylistExpandable = Playlist.isExpandable(this,
					R.array.Audio557780_track_types, R.array.Audio557780_track_files);
			if (isPlaylistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; a zero max age is passed instead while track info is
				// being restored.
				startPlaylistLoad(!isShowingTrackInfo && !isRestoringTrackInfo
						? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio557780/playlist_12";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio557780_track_files,
						R.array.Audio557780_track_titles,
						R.array.Audio557780_track_descriptions,
						R.array.Audio557780_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				// Saved shuffle and repeat modes are applied to the built playlist before the
				// adapter is created.
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				isPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Audio557780_track_types, R.array.Audio557780_track_files);
				needRefreshAction = isPlaylistExpandable;
			}

			if (Audio557780_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take colors from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track details and clears isShowingTrackInfo on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the fetch, clears the item and removes the
	 * dialog, so the next showDialog(3) builds and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int button) {
								isShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								isShowingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is kept as an always-shown action with its icon or removed; refresh is kept only when
	 * needRefreshAction is set, and a refresh request recorded earlier is replayed once the item
	 * is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenuItem) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the item and service references before teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and re-expands the playlist. The shuffle items return
	 * false so the superclass also sees them, and repeat items count as handled only when a
	 * playlist exists. Share prefers the service's now-playing text plus the URL of a remote item,
	 * then the playlist's current item, then the default station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListState();
				launchPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			} case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							Audio557780.this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			} case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			} case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			} case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			} case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			} case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			// START - add code to respond to share menu item

			case R.id.share: {
				result = true;
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no-track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildListeningToText(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			// END

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and track state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		isRetainingConfig = false;
	}

	/**
	 * Dialog 2 renders the trackInfo fields, hiding empty sections, and restores the description
	 * scroll after layout. Dialog 3 starts the fetch: local assets are read through a file
	 * descriptor, other non-live items by URL, and live streams through MetadataFetchTask unless
	 * their URL equals lastBadHtml, which shows empty metadata instead. Without an item an error
	 * runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (isShowingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView)trackInfoView.findViewById(
								R.id.title_text);
						if (titleTextView != null) {
							titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
										(ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem selectedItem = trackInfoItem;
				if (selectedItem != null) {
					if (!selectedItem.type.isLiveStream()) {
						trackInfoItem = selectedItem;
						TrackInfoCallback callback = new TrackInfoCallback(this, selectedItem);
						if (selectedItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetPath = selectedItem.url;
								// Assets live under the playlist folder when it is set; example:
								// folder "music" and url "a.mp3" open "music/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									assetPath = playlist.folder + "/" + assetPath;
								}
								assetTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new ShowTrackInfoRunnable(this, selectedItem));
								}
							}
						} else {
							AudioMetadataTask audioTask = new AudioMetadataTask(callback);
							trackInfoTask = audioTask;
							audioTask.execute(selectedItem.url);
						}
					} else {
						if (isNewErrorHtml(selectedItem.url)) {
							trackInfoItem = selectedItem;
							LoadCallback callback = new LoadCallback(this, selectedItem);
							MetadataFetchTask loadTask = new MetadataFetchTask(callback);
							trackInfoTask = loadTask;
							loadTask.execute(selectedItem.url);
						} else {
							showTrackInfo(selectedItem, TrackMetadata.empty());
						}
					}
				} else {
					if (mainHandler != null) {
						mainHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode besides ONE_TRACK
	 * and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(menuId);
				if (shuffleSubMenuItem != null) {
					shuffleSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatSubMenuItem = repeatSubMenu.findItem(menuId);
				if (repeatSubMenuItem != null) {
					repeatSubMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match the request codes used by setTrackAsSound; on a grant setAsRingtone runs
	 * for the stored pendingTrackIndex. The pending state is cleared after every result, including
	 * denials and other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed here: an EXPANDED status triggers a new expansion,
	 * while SAVED reloads the file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isPlaylistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio557780_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				launchPlaylistExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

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
		isRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while the dialog is showing; otherwise the
	 * key is absent and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", isShowingTrackInfo);
		if (isShowingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", isPlaylistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless bound or binding, and binds the cache service on every
	 * start to pair with the unconditional unbind in onStop. Receivers are registered only when
	 * null, and refreshPlaybackUi shows the idle state until the connection callback arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

// START - bind playback service

		if (!isPlaybackServiceBound && !isBindingService) {
			isBindingService = true;
			Intent intent = new Intent("com.lantavel.shakira.audio.action.START", null,
					Audio557780.this, AudioService.class);
			intent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

// END

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lantavel.shakira.broadcast.STATE_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds and unregisters, and drops cached views so the next start looks them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (isPlaylistExpandable) {
			if (!Audio557780_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		unbindService(cacheConnection);
		if (isPlaybackServiceBound) {
			unbindService(playbackConnection);
			isPlaybackServiceBound = false;
			isBindingService = false;
		}

// START - unregister title change broadcast receiver

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

// END

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Paints the controls background with a real swatch, then recolors the controls from rgb,
	 * where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, int rgb) {
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		applyThemeColors(rgb);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { super(); }
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Both ringtone results are recognised, and neither triggers any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update
	 * buttons, time, title and blinking and then redraw the list; position changes move the seek
	 * bar; now-playing text replaces the title; errors show their message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
				intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry a PlaybackState constant name, because valueOf
				// rejects anything else.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// When playback stops, a real title is blanked while the no-track text is
						// left as it is.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					} case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					} case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					} case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.lantavel.shakira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.lantavel.shakira.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track text; when the service is stopped and a real
				// title is showing, the new text is blanked so the stopped screen does not show a
				// track name.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.lantavel.shakira.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * A loaded or expanded playlist replaces the activity's playlist, keeps the user's current
	 * modes, is synced with the service and refreshes the list and indicators; a loaded one is
	 * also saved again. PLAYLIST_NOT_LOADED falls back to expanding from resources, and expansion
	 * or its error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() { super(); }
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// previous list; a service holding no playlist also counts.
				boolean isPlayingCurrentPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes are read before the swap so the user's settings override those stored in
				// the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio557780_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio557780.this.playlist = playlist;
					Audio557780.this.playlist.repeatMode = repeatMode;
					Audio557780.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio557780.this.playlist);
				}
				else {
					return;
				}
				refreshPlaylistAdapter();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				savePlaylist();
				// A service that was on the previous list, or on none, is moved to the new
				// playlist object.
				if (isPlayingCurrentPlaylist) {
					audioService.setPlaylist(Audio557780.this.playlist);
					audioService.trackIndex = 0;
				}
				refreshPlaybackUi();
				if (audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				launchPlaylistExpand();
			}
			else if ("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same pre-swap check as for a loaded playlist.
				boolean isPlayingCurrentPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio557780_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio557780.this.playlist = playlist;
					Audio557780.this.playlist.repeatMode = repeatMode;
					Audio557780.this.playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio557780.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(Audio557780.this.playlist);
						audioService.trackIndex = 0;
					}
				}
				// The refresh progress ends whether or not a playlist was returned.
				hideRefreshAction();
			}
			else if ("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lantavel.shakira.Audio557780.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The STATUS extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						} default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the playlist and with
	 * what is playing. It returns whether any record changed, and onPostExecute redraws the list
	 * only then; each loop checks isCancelled so the cancel in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio557780 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheSlotsChanged = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// Caching and auto-download are read once per pass from CachePreferences.
					boolean cacheEnabled = CachePreferences.isCacheEnabled();
					boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						boolean isPlayingCurrentPlaylist =
								activity.playlist.isSameAs(activity.audioService.getPlaylist());
						// When the service holds another list, AudioItem.empty() is compared
						// against each row, so no row is treated as the current track.
						AudioItem currentItem = (isPlayingCurrentPlaylist
								? activity.audioService.getCurrentItem() : AudioItem.empty());
						int count = activity.playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null) {
								String cacheFilename = audioItem.url;
								boolean isCurrentAudio = AudioItem.areSame(audioItem, currentItem);
								if (activity.cacheService.hasItem(cacheFilename)) {
									CacheItem item = activity.cacheService.getItem(cacheFilename);
									if (item.saved) {
										// A saved record stays saved only while caching is enabled
										// and its file exists.
										if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
											activity.cacheService.setItemSaved(cacheFilename, false);
											cacheSlotsChanged = true;
										}
									} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
										// A finished download becomes saved when its file is
										// present and caching is enabled, and otherwise returns to
										// NONE.
										if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
											activity.cacheService.setItemSaved(cacheFilename, true);
										} else {
											activity.cacheService.setItemStatus(cacheFilename,
													CacheItem.CacheState.NONE);
										}
										cacheSlotsChanged = true;
									}
									CacheItem.CacheState state = item.state;
									// Queued items start downloading only when auto-download is
									// enabled and the item is a downloadable, non-live track.
									if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
										if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
											activity.cacheService.download(audioItem.url);
										}
									} else if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										// PLAYING or STREAMING marks left on tracks that are no
										// longer current become STOPPED.
										if (!isPlayingCurrentPlaylist || !isCurrentAudio) {
											activity.cacheService.setItemStatus(cacheFilename,
													CacheItem.CacheState.STOPPED);
											cacheSlotsChanged = true;
										}
									}
								}
								// The current track's record is set from the live service state:
								// STREAMING or PLAYING while playing, PAUSED while paused.
								if (isPlayingCurrentPlaylist && isCurrentAudio) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setItemStatus(
													cacheFilename, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setItemStatus(
													cacheFilename, CacheItem.CacheState.PLAYING);
										}
										cacheSlotsChanged = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(cacheFilename,
												CacheItem.CacheState.PAUSED);
										cacheSlotsChanged = true;
									}
								}
							}
						}
					} else {
						// Without the playback service only the saved and downloaded
						// reconciliation runs.
						int count = activity.playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null) {
								String cacheKey = audioItem.url;
								if (activity.cacheService.hasItem(cacheKey)) {
									CacheItem item = activity.cacheService.getItem(cacheKey);
									if (item.saved) {
										if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
											// A saved item whose file is still valid needs no
											// change, so it skips the changed flag.
											continue;
										}
										activity.cacheService.setItemSaved(cacheKey, false);
									} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
											activity.cacheService.setItemSaved(cacheKey, true);
										} else {
											activity.cacheService.setItemStatus(cacheKey,
													CacheItem.CacheState.NONE);
										}
									} else {
										// Records in any other state are left as they are.
										continue;
									}
									cacheSlotsChanged = true;
								}
							}
						}
					}
				} else if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return cacheSlotsChanged;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is the Boolean changed flag; a cancelled pass does not redraw
			// the list.
			Boolean cacheSlotsChanged = (Boolean)result;
			if (!isCancelled() && cacheSlotsChanged) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
