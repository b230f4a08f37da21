/*
 * An Android activity that shows one playlist of audio tracks and keeps a seek bar, play and pause
 * buttons, time labels, shuffle and repeat indicators and a track list in step with a bound
 * playback service. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by a separate playlist manager service, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the playback and cache services and
 * registers the receivers, and onStop saves, cancels the cache task, unbinds and unregisters;
 * fields such as audioService, seekBar and trackTitleView are filled and cleared around those
 * calls. Long-pressing a track opens a context menu that passes through write-settings and storage
 * permission checks before asking a ringtone service to set the track, or drives downloads in the
 * cache service. A track info dialog is filled by background metadata tasks whose results are
 * posted back to the UI thread.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu listener, so every user action on the screen arrives in one of this class's
 * methods.
 */
public class Audio557541 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Context menu groups; the first three also serve as permission request codes
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * Group id for the track info entry; the download entries use the plain literals 11 to 19 as
	 * their groups, so any new group constant must avoid those values.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Dialog ids for showDialog and onCreateDialog; they share no namespace with the menu group
	 * ids, so the equal value 2 does not clash with CONTEXT_MENU_NOTIFICATION_SOUND.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAITING = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from the permission codes 1 to
	 * 3 so onActivityResult can tell this result from the others.
	 */
	private static final int REQUESTCODE_MANAGE_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;
	/**
	 * Static, so a single checker is shared by every instance of this activity; isParentReachable
	 * asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Stream URL whose metadata fetch last failed with error code -3 or -1; isNewHtml compares
	 * against it so that URL is not fetched again, and it is carried through the saved instance
	 * state. It is volatile because the fetch callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched for the waiting dialog; it is saved as a parcelable so a
	 * rotation mid-fetch can be noticed in onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task for the info dialog; the waiting dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Reconciliation task started each time the cache service connects, and cancelled and cleared
	 * in onStop.
	 */
	private UpdateCacheTask cacheTask;

	// Receives messages from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped when the service's playlist is not this screen's, so another
		 * screen's playback never moves these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If no playlist or playlist is not the current one, return
			if(!isCurrentPlaylistPlaying())
				return;

			if("com.lantavel.shakira.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.lantavel.shakira.extra.STATE");
				intent.getIntExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, since
				// Enum.valueOf throws for any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

				switch(state)
				{
					// A new track is being prepared: the pause button shows because play was
					// requested, and the seek bar and current time drop back to zero before the
					// real position arrives.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// The seek bar is looked up again because onStop sets the field to null. The
					// title is blanked only when it is not already the no-track text, so that
					// message is not wiped out.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused leaves the last position on screen and starts the blinker, which
					// flashes the current time until stopBlinking is called on the next Preparing,
					// Stopped or Playing state.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so its rows can reflect which track
				// is now playing, paused or stopped.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.lantavel.shakira.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position arrives in the same units as the seek bar's maximum, which
					// updateControls sets from getDuration, so it can go straight into setProgress
					// and TimeFormatter.
					int value = intent.getIntExtra("com.lantavel.shakira.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			}
			else if("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.lantavel.shakira.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track message. A non-empty text is replaced by a
				// blank when the service is stopped and the label already shows real text, so a
				// stopped player does not keep showing a stale title.
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if(audioService != null)
				{
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if("com.lantavel.shakira.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.lantavel.shakira.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.lantavel.shakira.extra.ERROR_MESSAGE");
				if(s != null)
					setTrackTitle(s);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The manager finished loading a saved playlist. replaceCurrent stays true only if the
			// service is bound and holds either no playlist or one that isSameAs the old one; for
			// example, while the service plays another screen's playlist it is false, and the
			// service keeps that playlist.
			if("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean replaceCurrent = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					replaceCurrent = false;

				// The repeat and shuffle modes are read before playlist is replaced, so the loaded
				// playlist takes on the modes in force instead of whatever was saved with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio557541_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service to use the new playlist
					updateServicePlaylist(playlist);

					refreshList();
					setShuffleModeIndicatorsFromState();
					// Writes the playlist back through the manager, which also makes it the
					// manager's current playlist again.
					savePlaylist();

					// replaceCurrent is only true when audioService is non-null, so this
					// dereference runs only with a bound service.
					if(replaceCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateControls();

					if(audioService != null)
					{
						// After a reload onto a paused service the blinking has to be restarted,
						// because the receiver's Paused branch only runs on a state change.
						if(isCurrentPlaylistPlaying())
						{
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Go ahead and kick off an expand
				expandPlaylist();
			}
			else if("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, with two differences: no save is sent, because
				// expandPlaylist asks the manager to save after expanding, and the refresh spinner
				// is collapsed at the end whether or not a playlist came back.
				boolean replaceCurrent = true;
				if(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					replaceCurrent = false;

				// Save current shuffle and repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio557541_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the audio service to use the new playlist
					updateServicePlaylist(playlist);

					refreshList();
					setShuffleModeIndicatorsFromState();

					if(replaceCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
				// acted on, by collapsing the refresh spinner that expandPlaylist opened.
				String s = intent.getStringExtra("com.lantavel.shakira.PlaylistManager.extra.STATUS");
				if(s != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.lantavel.shakira.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
	 * and they go through the saved state so the dialog can be rebuilt after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel; while true,
	 * onCreate loads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;
	/**
	 * Index passed to StationNames for the fallback share text; -1 means no value yet, and
	 * onCreate replaces it with the default station id.
	 */
	int accentIndex = -1;

	/**
	 * Records a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
	 * calls showRefreshAction again when it is set.
	 */
	private boolean progressWhenReady;
	/**
	 * Context-menu group of a ringtone request that is waiting on a permission dialog or the
	 * settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist position of the chosen track, because
	 * onContextItemSelected passes trackIndex in this slot and startSetRingtone treats it as the
	 * position.
	 */
	private int pendingRingtoneType = -1;

	private int toolbarColor;
	/**
	 * Tint colours used by applyThemeColors and the indicator updaters: primary for the active
	 * controls and labels, secondary for the shuffle and repeat indicators in their off state.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * The view fields are looked up lazily; onStop sets seekBar and trackTitleView to null, so
	 * each use finds them again with findViewById.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item from the options menu, or null while the menu is not built or when the item was
	 * removed because no refresh is needed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * This screen's playlist. onServiceConnected may replace it with the service's own instance
	 * when the two are the same playlist, so both then share one object.
	 */
	private Playlist playlist;
	private ServiceConnection cacheConnection;
	/**
	 * Track position from the AutoPlayTrack intent extra, or -1; onServiceConnected or refreshList
	 * plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	private int displayRotation = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, not on disconnect, so a check
	 * against null does not prove the service is still connected.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused so quick successive messages replace each other's text instead of
	 * queuing up.
	 */
	private Toast toast = null;

	/**
	 * serviceBinding blocks a second bindService while the first is still pending; onStop resets
	 * both flags, but only when the service had connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	/**
	 * These flags gate which context menu entries are added and whether selecting one does
	 * anything.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * True when the track resource arrays need the manager to expand them; onStop then saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh item stays in the options menu; it is also saved across
	 * rotation.
	 */
	private boolean needsRefresh;

	/**
	 * Last text given to setTrackTitle. It is kept even when no view exists yet, compared with the
	 * no-track string to decide whether the title may be overwritten, and saved across rotation.
	 */
	String statusText;

	/**
	 * Created while the activity is being constructed, so it posts to the main thread; metadata
	 * callbacks use it to reach the dialogs from there.
	 */
	private final Handler uiHandler = new Handler();

	private boolean blinkVisible = false;
	/**
	 * Each tick flips blinkVisible, so the current time alternates between shown and hidden;
	 * stopBlinking stops it and forces the time visible so it never stays hidden between ticks.
	 */
	private final Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Media player control
	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			// The binder carries a reference to the service whose get may return null, which the
			// later null checks allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Set up UI
			updateControls();

			if(audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
					blinker.start();
			}

			if(playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no tracks simply receives this playlist, with auto start off so
				// binding alone does not begin playback.
				if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSameAs(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(audioServicePlaylist);
				}

				// A track requested through the intent takes precedence over a pending auto-play
				// of the first track; each is cleared once used so it fires only once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			setShuffleModeIndicatorsFromState();
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			// Only the flag is reset; audioService keeps its value until onDestroy.
			serviceBound = false;
		}
	};

	// Audio cache control
	private final ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// The cache service is told the shared cache file name, and any older per-activity
			// cache file is merged into it before UpdateCacheTask runs, so the task sees the
			// merged entries.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio557541_cache.dat");
			cacheTask = new UpdateCacheTask();
			cacheTask.activity = Audio557541.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			cacheServiceBound = false;
			// Clears the connection field when the cache service drops; its bound flag is cleared
			// too, while audioCacheService keeps its value.
			cacheConnection = null;
		}
	};

	private void updateControls()
	{
		// Looked up on every call, because onStop sets the field to null and this method runs
		// again from onStart and onServiceConnected.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null)
			return;

		// Only enable controls when this playlist is loaded in the service
		if(audioService == null || !isCurrentPlaylistPlaying())
		{
			// Disabled state: zeroed bar and times, no-track title, no blinking, and a list redraw
			// so no row still looks active.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		if(audioService.hasTrack())
		{
			// The bar's maximum is the track duration, so progress values from the service and the
			// seek bar share one scale.
			seekBar.setMax(audioService.getDuration());
			// Set initial status text if it hasn't already been set
			if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

			int position = audioService.getCurrentPosition();
			String currentTimeText;
			// A position of -1 means the service has none yet; both the bar and the label then
			// show zero.
			if(position != -1)
			{
				seekBar.setProgress(position);
				currentTimeText = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				currentTimeText = "0:00";
			}
			setCurrentTime(currentTimeText);

			int duration = audioService.getDuration();
			String totalTimeText;
			if(duration != -1)
				totalTimeText = TimeFormatter.format(duration);
			else
				totalTimeText = "0:00";
			setTotalTime(totalTimeText);

			// Starts the once-per-second progress loop; progressUpdater keeps re-posting itself
			// only while the service reports playing.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
			seekBar.setProgress(0);

		// The listener is replaced on every call. Its fromUser test ignores the setProgress calls
		// made by broadcasts and the updater, so only a drag by the user seeks.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(fromUser && audioService != null)
				{
					// A drag seeks only when this playlist is the service's; otherwise only the
					// time label follows the thumb.
					if(isCurrentPlaylistPlaying())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		boolean showPause = (audioService.isPlaying());
		updatePlayPauseButtons(showPause);
	}

	// Periodically update media progress from UI thread
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the position from the service and re-posts itself on the seek bar after 1000 ms
		// while the service is playing; the loop ends when playback stops or when onStop has set
		// seekBar to null.
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// Here position is -1; ProgressBar clamps a value below its minimum, so
						// the bar shows zero.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager registers and unregisters all three receivers in onStart and
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557541_activity_title);

		// Inflate music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 the inflated controls keep the id from their own layout instead of taking a
			// new one; onToolbarSwatchReady later looks them up by R.id.music_controls.
			stub.setInflatedId(-1);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Every control button sends its clicks to onClick, which tells them apart by view id;
		// missing buttons are skipped.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// so it can skip a full relayout on item updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentIndex == -1)
			accentIndex = StationNames.getDefaultStationId(this);

		boolean handledConfigChange = false;
		// Restores the state written by onSaveInstanceState under the same keys.
		// handledConfigChange becomes true when a track info fetch was running at rotation time.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			handledConfigChange = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title view is filled at once, before any service connects, so a rotation does
			// not flash the default text.
			if(statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// A caller may ask for a track to start playing by its position; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new request is sent.
		if(!Audio557541_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio557541_track_types, R.array.Audio557541_track_files);

			if(!playlistExpandable)
			{
				// If we already have a complete, static, playlist, we can load it right away
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio557541/playlist_0";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio557541_track_files,
						R.array.Audio557541_track_titles, R.array.Audio557541_track_descriptions,
						R.array.Audio557541_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = this.getClass().getName();

				playlist = loaded.build();
				refreshList();
			}
			else
			{
				needsRefresh = true;
				// The max age sent to the manager is 86400000 ms, which is 24 hours, for a normal
				// start, and 0 while the info dialog is up or a fetch was interrupted; for
				// example, a rotation with the dialog open loads with max age 0.
				long maxAge = 0;
				if(!showingTrackInfo && !handledConfigChange)
					maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
		else
		{
			// On a fresh start the expandable and refresh flags are recomputed here; after a
			// rotation they already came from the bundle.
			if(savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio557541_track_types, R.array.Audio557541_track_files);
				needsRefresh = playlistExpandable;
			}
			if(Audio557541_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 means no accent colour is known yet, so the colours are read from the toolbar theme.
		applyThemeColors(-1);
	} // end onCreate

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The waiting track item is stored only when present; onCreate reads its absence as null.
		if(pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last value of the field is saved.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists can change, so a static one needs no work. An EXPANDED status
		// re-runs the expansion and skips the load; a SAVED status reloads with the one-day max
		// age.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio557541_PlaylistManager.loadStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		// A colour of -1 means no toolbar colour was found, and the controls keep their
		// background; the accent colour goes on to applyThemeColors either way.
		if(color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
	}

	private void applyThemeColors(int accentColor)
	{
		// With no accent, the primary colour comes from the toolbar theme; if that theme attribute
		// resolves to 0, primaryColor keeps its earlier value, the field default on the first
		// call.
		if(accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				primaryColor = accentColor;
			}
		}
		else
			primaryColor = accentColor;

		// The secondary colour starts equal to the primary and is replaced with one derived from
		// the toolbar theme when that theme exists.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(primaryColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			// Request codes 1 to 3 are the context menu groups handed to requestPermissions, so
			// each grant maps back to its sound type. pendingRingtoneType supplies the track
			// position.
			case CONTEXT_MENU_RINGTONE:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Pending values are cleared after every result, granted, denied or unrelated, so a later
		// grant cannot reuse an old selection.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// Internal activity methods
	private SharedPreferences getPrefs()
	{
		// This named preference file holds the REPEAT_MODE and PLAYLIST_MODE strings, separate
		// from the activity's own preferences used for the list position.
		return this.getSharedPreferences("com.lantavel.shakira.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference comes first. getSavedRepeatMode gives OFF when nothing is stored,
		// so the fallback chain to the playlist, then the service, then OFF runs only if no
		// preferences object is available.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if(repeatMode == null)
		{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: saved preference, then the playlist, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// The stored string must name a RepeatMode constant, or valueOf throws; a missing key
			// yields OFF.
			return Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// The stored string must name a ShuffleMode constant; a missing key yields SEQUENTIAL.
			return Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private void startSetRingtone(int position, int type)
	{
		// The checks run in order: external storage mounted, a playlist present, a valid position,
		// not a live stream, and, for a ringtone only, telephony present. Each failure shows a
		// toast and returns before the service is started.
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		else if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem alarmItem = null;
		if(playlist.isValidIndex(position))
			alarmItem = playlist.getItem(position);
		if(alarmItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		else if(alarmItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The ringtone service gets the item, the playlist folder and the RingtoneManager type as
		// extras and does the file work itself.
		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_ITEM", alarmItem);
		intent.putExtra("com.lantavel.shakira.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lantavel.shakira.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void refreshList()
	{
		if(recyclerView == null)
			return;
		// The adapter is created once; later calls only swap its playlist, so the RecyclerView
		// keeps its adapter.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557541));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		// The saved scroll is restored even without a service; auto-play needs both a playlist and
		// a bound service.
		if(playlist == null || audioService == null)
			return;

		if(autoPlayTrack >= 0)
		{
			// Check whether this playlist is the one loaded in the service
			boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

			// Auto-play starts only if the service is stopped, or paused on a different playlist,
			// so it never interrupts something already playing. autoPlayTrack is cleared either
			// way.
			if(audioService.isStopped() || (audioService.isPaused() && !sameTrack))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if(pendingAutoPlay)
		{
			// Check whether this playlist is the one loaded in the service
			boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());

			if(audioService.isStopped() || (audioService.isPaused() && !sameTrack))
			{
				playTrack(0);
			}
		}
		else
			return;
		pendingAutoPlay = false;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// listIndex is written by savePlaylistPosition; with no saved value the list scrolls
			// to the top.
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated
		// as a device without a phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getTypeLabel(int type)
	{
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by this screen have labels; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(String s)
	{
		// statusText is set before the view lookup, so the saved state and the no-track
		// comparisons hold even before the controls are inflated.
		statusText = s;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void setCurrentTime(String s)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(s);
	}

	private void setTotalTime(String s)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void playTrack(int index)
	{
		// The local index is set first, even if the adapter lookup below finds no item and the
		// method returns.
		if(playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if(selectedItem == null || audioService == null)
			return;

		// Clicking on a track item starts this playlist
		audioService.setPlaylist(playlist);
		audioService.trackIndex = 0;
		audioService.setAutoStart(false);

		// Start AudioService
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Cleared so the next setTrackTitle looks the title view up again.
		trackTitleView = null;

		// If no binding exists yet, binding now will call onServiceConnected, which runs
		// updateControls; otherwise the controls are refreshed right away.
		if(!serviceBound)
		{
			serviceBinding = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateControls();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only while this screen's playlist is the one in the service;
		// when another playlist plays, the play button shows.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setShuffleModeIndicatorsFromState()
	{
		// Both indicators are drawn from getShuffleMode and getRepeatMode, so the saved
		// preferences decide what they show.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode is applied to the service, then to the playlist, then to the indicator, and
		// then committed synchronously to preferences so getRepeatMode reads it back at once.
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders the local playlist right away.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service's copy is shuffled only when there is no local playlist or hasSameOrder
			// reports a different order, so a shared or already matching copy is not shuffled a
			// second time.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView == null)
			return;
		switch(repeatMode)
		{
			// OFF and unknown modes show the plain repeat icon in the secondary tint; ONE_TRACK
			// swaps in the repeat-one icon; ALL_TRACKS keeps the plain icon but uses the primary
			// tint.
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageButton == null)
			return;
		switch(shuffleMode)
		{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE keeps the current drawable and only changes the tint to the primary colour.
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void showToast(String s)
	{
		// Null or empty messages are ignored; otherwise the single Toast gets the new text and is
		// shown again.
		if(s == null || s.length() == 0)
			return;
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast == null)
			return;
		toast.setText(s);
		toast.show();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; a back
		// press or outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private static String getEventName()
	{
		// The analytics event name is the lower-cased activity type with an event suffix.
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio557541_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the recycler view, the music controls stub and the ad layout
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings()
	{
		// From API 23 changing system sounds needs the special write-settings permission; on older
		// versions it is always granted.
		if(Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code from the settings screen is ignored; the permission is checked directly,
		// and if granted the stored request continues to the storage permission step.
		if(requestCode == REQUESTCODE_MANAGE_WRITE_SETTINGS)
		{
			boolean canWrite = canWriteSettings();
			if(!canWrite)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			else if(pendingRequestCode != -1 && pendingRingtoneType != -1)
			{
				checkRingtonePermission(pendingRequestCode, pendingRingtoneType);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		// The pair is stored first because the answer arrives later, through onActivityResult
		// after the settings screen.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package so the settings screen opens on
						// this app's entry.
						intent.setData(Uri.parse("package:com.lantavel.shakira"));
						startActivityForResult(intent, REQUESTCODE_MANAGE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void checkRingtonePermission(int requestCode, int ringtoneType)
	{
		// Stored so onRequestPermissionsResult can finish the job after the user answers the
		// system prompt.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, a confirm dialog comes first and the system
			// request starts only from its positive button; otherwise the system request starts at
			// once.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio557541.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener,
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			// The method returns while any prompt is open; the actual setting happens in
			// onRequestPermissionsResult.
			return;
		}

		// Storage permission is already granted, so the group picks the sound type and
		// ringtoneType supplies the track position.
		switch(requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void showRefreshAction()
	{
		progressWhenReady = true;
		// Expands the refresh item now if the menu exists; otherwise progressWhenReady stays true
		// and onCreateOptionsMenu expands it later.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age is sent
		// along under MAX_AGE_MILLISECS.
		Intent mgrLoad = new Intent("com.lantavel.shakira.Audio557541.PlaylistManager.action.LOAD", null,
				this, Audio557541_PlaylistManager.class);
		mgrLoad.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557541_playlist.json");
		mgrLoad.putExtra("com.lantavel.shakira.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(mgrLoad);
	}

	private void savePlaylist()
	{
		Intent mgrSave = new Intent("com.lantavel.shakira.Audio557541.PlaylistManager.action.SAVE", null,
				this, Audio557541_PlaylistManager.class);
		mgrSave.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557541_playlist.json");
		// The manager's current playlist is set before the service starts, so the save sees this
		// playlist.
		Audio557541_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mgrSave);
	}

	private void expandPlaylist()
	{
		Intent mgrExpand = new Intent("com.lantavel.shakira.Audio557541.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio557541_PlaylistManager.class);
		// An expander with no tracks carries the name, id and modes; it becomes the manager's
		// current playlist, and the manager fills it from the resource ids sent below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio557541/playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio557541_PlaylistManager.setCurrentPlaylist(expander.build());
		mgrExpand.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio557541_track_files);
		mgrExpand.putExtra("com.lantavel.shakira.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio557541_track_titles);
		mgrExpand.putExtra("com.lantavel.shakira.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio557541_track_descriptions);
		mgrExpand.putExtra("com.lantavel.shakira.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio557541_track_types);
		mgrExpand.putExtra("com.lantavel.shakira.PlaylistManager.extra.FILENAME", "Audio557541_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch
		// sends no save of its own.
		mgrExpand.putExtra("com.lantavel.shakira.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mgrExpand);
		showRefreshAction();
	}

	private void savePlaylistPosition()
	{
		if(layoutManager == null)
			return;
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// No fully visible row, as in an empty list, gives -1, which is stored as 0.
		if(position == -1)
			position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", position);
				if(playlist != null)
				{
					// The playback state and current track are stored alongside the scroll
					// position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService == null || newPlaylist == null)
			return;

		Playlist current = audioService.getPlaylist();
		if(current != null)
		{
			// If the service holds a playlist other than this object and not the same logical
			// playlist either, the new one is not handed over, so another screen's playback is
			// left alone.
			if(!current.equals((Object) playlist))
			{
				if(!current.isSameAs(newPlaylist))
					return;

				// The service's current track is found in the new playlist: first by item, then by
				// URL. For example, a track at index 4 that now sits at index 6 ends with index 6;
				// if it cannot be found, the index stays as it was.
				int currentTrackIndex = current.getCurrentIndex();
				if(currentTrackIndex == -1
						|| !AudioItem.areSame(current.getItem(currentTrackIndex), audioService.getCurrentItem()))
				{
					// Find current track in new playlist
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						currentTrackIndex = newPlaylist.indexOf(currentItem);
						if(currentTrackIndex == -1)
							currentTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
					}
					else
						currentTrackIndex = -1;
				}
				if(newPlaylist.isValidIndex(currentTrackIndex))
					newPlaylist.setCurrentIndex(currentTrackIndex);
			}
			// Whenever the service already had a playlist, the new playlist takes over the
			// service's playback state, so rows reflect what is really playing.
			newPlaylist.playerState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	private boolean cachedFileExists(String filename)
	{
		// False without a bound cache service or a file name; otherwise the file must exist at the
		// path the cache service gives.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// Tests only that the service holds this playlist, not that anything is playing; a paused
		// or stopped service with this playlist still gives true.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause so restoreListPosition can return to it.
		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound only when no bind is done or pending; the cache service is
		// bound on every start to match the unbind in every onStop.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent playIntent = new Intent("com.lantavel.shakira.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created and registered only when their field is null; onStop unregisters
		// each one and clears the field.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantavel.shakira.broadcast.STATE_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantavel.shakira.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantavel.shakira.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantavel.shakira.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantavel.shakira.Audio557541.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Shows the disabled, no-track state until the service connects and updateControls runs
		// again.
		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if(playlistExpandable)
		{
			if(!Audio557541_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The cache service is always unbound here because onStart always binds it; the playback
		// service only if it actually connected.
		unbindService(cacheServiceConnection);
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the views are found again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Cleared after cancelling the info task, so late callbacks find no service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// Handle buttons right here
		if(v == null)
			return;
		int id = v.getId();
		if(id == R.id.play)
		{
			// Play hands this playlist to the service and starts from the playlist's current
			// index, or 0 without a playlist, replacing any other playlist the service held.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int startPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", startPosition);
				playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			return;
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			return;
		}
		else if(id == R.id.prev)
		{
			// When the service holds this playlist, the service moves; otherwise only the local
			// selection moves and the list is redrawn to show it.
			if(isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL; SEQUENTIAL switches to
			// SHUFFLE.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			return;
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar as an always-visible action with its share
		// icon.
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when a refresh may be needed, and a spinner request made
		// before the menu existed is carried out now.
		if(needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch(item.getItemId())
		{
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass handler also runs for them.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The share text is built in priority order: the service's now-playing text plus
				// the remote URL, then the playlist's current item, then a station-name fallback
				// when still empty.
				String s = "";
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 &&
					   !nowPlaying.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(s.length() > 0)
							s += " ";
						s += currentItem.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					s = describeItem(playlist.getCurrentItem());
				if(s.length() == 0)
					s = getString(R.string.listening_to, StationNames.getName(this, accentIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private String describeItem(AudioItem audioItem)
	{
		// For example, title Song, artist A, no album and year 1999 give Song (A, 1999), followed
		// by the URL when the item is remote. With no title only the URL is used, and the result
		// is always wrapped in the listening_to string.
		String description = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if(hasArtist)
					{
						title += artist;
						if(hasAlbum)
							title += ", " + album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasAlbum)
					{
						title += album;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasYear)
						title += year;

					title += ")";
				}

				description = title;
				if(audioItem.isRemote())
				{
					if(description.length() > 0)
						description += " ";
					description += audioItem.url;
				}
			}
			else if(audioItem.url != null && audioItem.url.length() > 0)
				description = audioItem.url;
		}
		return getString(R.string.listening_to, description);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				// Marks the submenu item that matches the current mode, so the options menu shows
				// the active choice.
				boolean shuffleIsSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int shuffleMenuItemId =
						(shuffleIsSequential) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuItemId);
				if(shuffleMenuItem != null)
					shuffleMenuItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = subMenu.findItem(repeatMenuItemId);
				if(repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, so a click that maps to no row does nothing.
		if(position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	private void stopBlinking()
	{
		// Stops only when the time view exists, and forces it visible so blinking never leaves it
		// hidden.
		if(blinker != null && currentTimeView != null)
		{
			// Stop blinking
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as the group id and the track position as the item id, which
		// is how onContextItemSelected gets both back.
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if(audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry appears only on devices with telephony.
		if(canSetRingtone && hasTelephony())
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if(canSetNotification)
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if(canSetAlarm)
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if(canShare)
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		// The download and cache entries, groups 11 to 19, appear only for downloadable items that
		// are not live streams.
		if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the track position; -1 is handed to the superclass.
		int trackIndex = menuItem.getItemId();
		if(trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();
		switch(group)
		{
			case CONTEXT_MENU_RINGTONE:
				if(!canSetRingtone)
					break;
				// When settings can be written, the flow goes straight to the storage permission
				// check; otherwise the write-settings dialog runs first and onActivityResult
				// continues afterwards.
				if(canWriteSettings())
					checkRingtonePermission(CONTEXT_MENU_RINGTONE, trackIndex);
				else
					checkWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if(!canSetNotification)
					break;
				if(canWriteSettings())
					checkRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
				else
					checkWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if(!canSetAlarm)
					break;
				if(canWriteSettings())
					checkRingtonePermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
				else
					checkWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
				break;
			case CONTEXT_MENU_TRACK_INFO:
			{
				if(playlist == null)
					return true;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem == null)
					return true;
				// The waiting dialog's onPrepareDialog reads pendingTrackItem and starts the
				// metadata fetch.
				pendingTrackItem = audioItem;
				showDialog(DIALOG_TRACK_INFO_WAITING);
				break;
			}
			case CONTEXT_MENU_SHARE:
			{
				if(!canShare)
					break;
				Intent shareIntent = null;

				if(playlist != null)
				{
					AudioItem shareItem = playlist.getItem(trackIndex);
					if(shareItem != null)
					{
						String s = describeItem(shareItem);
						if(s.length() == 0)
							s = getString(R.string.listening_to, StationNames.getName(this, accentIndex));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, s);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null)
					startActivity(shareIntent);
				break;
			}
			case 11: // download a remote track to the cache and play it
			{
				if(playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				// Each PendingIntent gets a fresh request code from IdGenerator, so two downloads
				// do not share one PendingIntent and overwrite each other's extras.
				int requestCode = IdGenerator.nextId();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.lantavel.shakira.audio.action.PLAY", null, this,
						AudioService.class);
				playIntent.putExtra("com.lantavel.shakira.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.lantavel.shakira.extra.PLAYER_TYPE", 0);
				if(currentPlaylist != null)
					playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_ID", currentPlaylist.id);
				playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_MANAGER_PREFIX",
						Audio557541_PlaylistManager.getActionPrefix());
				if(title != null && !title.isEmpty())
					playIntent.putExtra("com.lantavel.shakira.extra.TITLE", title);
				// A pending playlist load intent for the same playlist file travels with the play
				// intent.
				Intent loadIntent = Audio557541_PlaylistManager.createLoadIntent(this, "Audio557541_playlist.json");
				playIntent.putExtra("com.lantavel.shakira.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if(playPendingIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
				// AUTOPLAY and the pending play intent goes to the same service class.
				if(audioCacheService != null)
					audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
				else
				{
					Intent downloadIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
					downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 12: // download a remote track to the cache
			{
				if(playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
					break;
				if(audioCacheService == null)
				{
					Intent downloadIntent = new Intent("com.lantavel.shakira.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
					downloadIntent.putExtra("com.lantavel.shakira.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				else
					audioCacheService.download(audioItem.url);
				break;
			}
			case 13: // cancel a download
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;
			}
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause the selected track
				// Pause and stop act only when the chosen track is the current track of the
				// playlist the service holds.
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop the selected track
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // rewind the selected track to its start
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the current track the service seeks to zero as well as resetting the
					// cached size; for other tracks only the cached size is reset, and only with a
					// bound cache service.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete the cached copy
			{
				if(playlist == null)
					break;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
				{
					// Without a bound cache service the delete is sent as a DELETE intent carrying
					// the track URL.
					if(audioCacheService == null)
					{
						Intent deleteIntent = new Intent("com.lantavel.shakira.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lantavel.shakira.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
					else
						audioCacheService.deleteCachedFile(audioItem.url);
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Runs each time the info dialog is shown. Every optional section's heading,
				// divider line and text are shown or hidden together, depending on whether its
				// text is empty.
				if(!showingTrackInfo || trackInfoView == null)
					break;

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the scroll view
							// has a size that allows scrolling.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				break;
			}
			case DIALOG_TRACK_INFO_WAITING:
			{
				final AudioItem audioItem = pendingTrackItem;
				// With no pending item, for example after a rotation cleared it, the waiting
				// dialog is removed through the handler so the removal runs after this prepare
				// step.
				if(audioItem == null)
				{
					if(uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_WAITING);
							}
						});
					}
					break;
				}
				if(audioItem.type.isLiveStream())
				{
					// A live stream is fetched for metadata unless its URL matches lastBadHtml; a
					// URL already known to fail goes straight to the dialog with empty metadata.
					if(isNewHtml(audioItem.url))
					{
						pendingTrackItem = audioItem;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onDownloaded(TrackMetadata metadata)
							{
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String report, int errorCode)
							{
								// Only error codes -3 and -1 record the URL as failed, so other
								// errors allow a retry.
								if((errorCode == -3) || (errorCode == -1))
									lastBadHtml = report;
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {audioItem.url});
					}
					else
						showTrackInfo(audioItem, TrackMetadata.empty());
					break;
				}

				pendingTrackItem = audioItem;
				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A result fills artist, album and year on the playlist item itself before
						// the dialog reads them.
						if(info != null)
						{
							audioItem.artist = info.artist;
							audioItem.album = info.album;
							audioItem.year = info.year;
						}
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				};
				if(audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try
					{
						String uri = audioItem.url;
						String folder = (playlist != null) ? playlist.folder : null;
						// A non-empty playlist folder is joined to the item URL; for example,
						// folder music and URL a.mp3 give music/a.mp3.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch(IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(audioItem, TrackMetadata.empty());
								}
							});
						}
					}
					break;
				}
				// Items that are neither live streams nor assets have their tags read from their
				// URL.
				AudioMetadataTask task = new AudioMetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[] {audioItem.url});
				break;
			}
			default:
				break;
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// Callable from task callbacks; the references are cleared at once, and the dialog work is
		// posted to the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_WAITING);

					// Null or the empty metadata gives the plain title and a blank stream section;
					// otherwise the song title follows the item title after two line separators.
					if(metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String sl = System.getProperty("line.separator");
						String title = metadata.getSongTitle();
						if(title.length() == 0)
							trackInfoTitle = audioItem.title;
						else
							trackInfoTitle = audioItem.title + sl + sl + metadata.getSongTitle();

						trackInfoShoutcast =
								getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								sl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								sl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								sl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								sl + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = audioItem.artist;
					trackInfoAlbum = audioItem.album;
					trackInfoYear = audioItem.year;
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progressDialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO_WAITING:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the task and removes the dialog, so a late result
				// finds no pending item.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAITING);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads for its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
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

	private boolean isNewHtml(String html)
	{
		// Null never counts as new; any other URL is new unless it equals the last failed one.
		return (html != null && !html.equals(lastBadHtml));
	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class UpdateCacheTask extends AsyncTask
	{
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services through
		 * it.
		 */
		Audio557541 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns whether any cache entry changed, so onPostExecute knows whether to redraw
			// the list.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.audioCacheService != null)
			{
				// storageAvailable comes from the cache-enabled preference and networkAvailable
				// from the auto-download preference.
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrentItem is used only together with isCurrentPlaylist, so the item
					// compared against another screen's playlist does not matter.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.url;
						boolean isCurrentItem = AudioItem.areSame(item, currentItem);
						if(activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if(cacheItem.saved)
							{
								// A saved entry loses its saved flag when caching is off or its
								// file is gone.
								if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemSaved(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded but unsaved entry becomes saved if its file exists;
								// otherwise it is reset to NONE.
								if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemSaved(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							// state is the value read before the updates above, so an entry just
							// reset to NONE is still judged by its earlier state here.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items restart downloading when auto-download is on; entries
							// marked playing or streaming that are not the current track are set
							// to STOPPED.
							if(networkAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.url);
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem))
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if(isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.CacheState newState;
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left
							// unchanged.
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if(!activity.audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without the playback service only the file checks run; no playback states
					// are touched.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.url;
						if(!activity.audioCacheService.hasItem(uri))
							continue;
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if(cacheItem.saved)
						{
							if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
								continue;
							activity.audioCacheService.setItemSaved(uri, false);
						}
						else
						{
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if(storageAvailable && activity.cachedFileExists(cacheItem.fileName))
								activity.audioCacheService.setItemSaved(uri, true);
							else
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
						}
						changed = true;
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and something changed.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
