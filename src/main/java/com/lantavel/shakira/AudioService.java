/*
 * Intents from the screens and the notification arrive in onStartCommand, which maps each action
 * to onPlay, pause, stop or a playlist step. Play builds a fresh MediaPlayer for each track,
 * reading assets through a file descriptor and anything else by address, and prepares it
 * asynchronously so that onPrepared moves Preparing to Playing. Completion advances the playlist
 * unless the item is a live stream, and a player error stops playback and broadcasts a message.
 * Every state change goes through setState, which mirrors it into the playlist, broadcasts it and
 * rebuilds the notification. A play for a playlist the service lacks is parked until a manager
 * reports that playlist ready through the static instance.
 */
package com.lantavel.shakira;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The background playback service. The album screens bind it, hand it their playlist and start it with the
 * action intents; it plays the playlist with a MediaPlayer, advances by the repeat and shuffle modes, shows a media
 * notification with the same actions, and broadcasts its state to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared; hasTrack counts only Playing and Paused
     * as having a usable player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.lantavel.shakira.audio.action.";
    private static final String EXTRA = "com.lantavel.shakira.extra.";
    private static final String BROADCAST = "com.lantavel.shakira.broadcast.";
    /**
     * The same id serves startForeground while playing and notify while paused, so one
     * notification is updated in place rather than a second one appearing.
     */
    private static final int NOTIFICATION_ID = 557000;
    private static final String CHANNEL_ID = "com.lantavel.shakira.audio";

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /**
     * Runs the playlistReady check and play on the main thread, like onStartCommand, whatever
     * thread the manager calls from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no track is loaded; play replaces it for each track, and releasePlayer is the
     * only place it is released and cleared.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A track to play once the playlist it belongs to has been loaded. */
    private String pendingPlaylistId;
    /** The track a start waiting for its playlist plays. */
    public int trackIndex = -1;
    /**
     * Set together with pendingPlaylistId when a play waits for its playlist; playlistReady plays
     * only while it is still true.
     */
    private boolean autoStart;


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Exposes this service to the static playlistReady, which has no other way to reach it.
        instance = this;
    }


    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Clears the static reference only if a newer service has not already replaced it.
        if (instance == this) { instance = null; }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent)
    { return new ServiceBinder<AudioService>(this); }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action below and does nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        // Next and previous take the index the playlist picks, or -1 without a playlist, and
        // advance turns -1 into a stop.
        if (getPlayAction().equals(action))
        { onPlay(intent); }
        else if (getPauseAction().equals(action))
        { pause(); }
        else if (getStopAction().equals(action))
        { stop(); }
        else if (getNextAction().equals(action))
        { advance(playlist != null ? playlist.advance(Playlist.AdvanceReason.MANUAL) : -1); }
        else if (getPrevAction().equals(action))
        { advance(playlist != null ? playlist.previous() : -1); }
        // The service is not recreated after being killed; playback resumes only from a new
        // intent.
        return START_NOT_STICKY;
    }


    /**
     * The action strings the notification's PendingIntents carry; onStartCommand compares against
     * these same getters, so both sides stay in step.
     */
    public String getPlayAction()
    { return ACTION + "PLAY"; }


    public String getPauseAction()
    { return ACTION + "PAUSE"; }


    public String getStopAction()
    { return ACTION + "STOP"; }


    public String getNextAction()
    { return ACTION + "NEXT"; }


    public String getPrevAction()
    { return ACTION + "PREVIOUS"; }


    /** A playlist manager has loaded an album's playlist: play the track waiting for it, if any. */
    public static void onPlaylistLoaded(final Playlist loaded)
    { playlistReady(loaded); }


    /** A playlist manager has expanded an album's playlist: play the track waiting for it, if any. */
    public static void onPlaylistExpanded(final Playlist expanded)
    { playlistReady(expanded); }


    /**
     * Reads instance once into a local, so the posted work acts on that same service even if the
     * field changes before it runs; a null service or playlist is ignored.
     */
    private static void playlistReady(final Playlist ready)
    {
        final AudioService service = instance;
        if (service == null || ready == null) { return; }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Plays only if a start is still waiting and the ready playlist has the awaited
                // id. For example, pending id "b" ignores a ready playlist "a", and a null id
                // never matches.
                if (!service.autoStart || ready.id == null || !ready.id.equals(service.pendingPlaylistId)) { return; }
                // Clearing first also drops pendingPlaylistId, so a second ready report for the
                // same playlist does not play again.
                service.setAutoStart(false);
                service.setPlaylist(ready);
                // Play returns without effect when the playlist rejects trackIndex, including -1
                // when the start named no track, leaving the playlist set but nothing playing.
                service.play(service.trackIndex);
            }
        });
    }


    /** Whether a start that waits for its playlist to load may still play; false drops it. */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
        // Dropping a waiting start forgets which playlist it waited for, so playlistReady's id
        // check fails for every playlist.
        if (!autoStart) { pendingPlaylistId = null; }
    }


    /** Whether the current track plays from the network rather than from the app. */
    public boolean isStreaming()
    { return hasTrack() && currentItem.isRemote(); }


    public Playlist getPlaylist()
    { return playlist; }


    public void setPlaylist(Playlist playlist)
    { this.playlist = playlist; }


    public AudioItem getCurrentItem()
    { return currentItem; }


    public PlaybackState getPlaybackState()
    { return state; }


    public boolean isPlaying()
    { return state == PlaybackState.Playing; }


    public boolean isPaused()
    { return state == PlaybackState.Paused; }


    public boolean isStopped()
    { return state == PlaybackState.Stopped; }


    /** Whether a track is prepared: playing or paused. */
    public boolean hasTrack()
    { return state == PlaybackState.Playing || state == PlaybackState.Paused; }


    /**
     * Outside Playing and Paused the player is null or not yet prepared, so 0 is returned instead
     * of asking it; the same holds for getCurrentPosition.
     */
    public int getDuration()
    { return hasTrack() ? player.getDuration() : 0; }


    public int getCurrentPosition()
    { return hasTrack() ? player.getCurrentPosition() : 0; }


    public void seekTo(int millis)
    {
        // Seeks are ignored while preparing or stopped; otherwise the screens get the requested
        // position in milliseconds in a broadcast.
        if (!hasTrack()) { return; }
        player.seekTo(millis);
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
    }


    public String getNowPlayingText()
    { return nowPlayingText; }


    /**
     * The modes are stored on the playlist, so without one they read as OFF and SEQUENTIAL and
     * setRepeatMode is dropped.
     */
    public Playlist.RepeatMode getRepeatMode()
    { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }


    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) { playlist.repeatMode = repeatMode; }
    }


    public Playlist.ShuffleMode getShuffleMode()
    { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }


    private void onPlay(Intent intent)
    {
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Resumes the paused player in place when the intent names no other playlist and no other
        // track: no id or the current id, and index -1 or the current index. For example, paused
        // on track 2, a play with index 2 resumes, while index 3 falls through and restarts at 3.
        if (state == PlaybackState.Paused && (playlistId == null || (playlist != null && playlistId.equals(playlist.id)))
                && (index == -1 || playlist.isCurrentIndex(index)))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // The track belongs to a playlist this service doesn't hold: have its manager load it first
            final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The request is parked: playlistReady plays trackIndex once a playlist with this id
            // is reported, as long as autoStart is still set.
            pendingPlaylistId = playlistId;
            trackIndex = index;
            autoStart = true;
            final String title = intent.getStringExtra(EXTRA + "TITLE");
            // The title is shown at once, so the screens have text while the playlist loads.
            if (title != null) { setNowPlayingText(title); }
            // If the load intent has been cancelled the playlist will not arrive that way, so the
            // parked start is dropped through setAutoStart(false).
            try
            {
                if (load != null) { load.send(); }
            }
            catch (PendingIntent.CanceledException e)
            { setAutoStart(false); }
            return;
        }
        // An explicit index wins. With index -1 the current track restarts, or track 0 when
        // getCurrentIndex is negative, so -1 becomes 0. Without a playlist, play returns.
        play((index != -1 || playlist == null) ? index : Math.max(playlist.getCurrentIndex(), 0));
    }


    private void advance(int index)
    {
        // A -1 means the playlist has nothing to move to, so playback stops instead.
        if (index == -1) { stop(); }
        else { play(index); }
    }


    /** Prepares and plays the playlist's track at the index. */
    private void play(int index)
    {
        // An invalid index leaves the current track, player and state untouched.
        if (playlist == null || !playlist.isValidIndex(index)) { return; }
        playlist.setCurrentIndex(index);
        // The previous player is released before a new one is built, so only one MediaPlayer is
        // held at a time.
        releasePlayer();
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // An IOException from opening the asset or setting the source stops playback and
        // broadcasts its message through fail.
        try
        {
            // Assets live inside the app package and are read through their descriptor, offset and
            // length; any other url is passed to the player as an address.
            if (currentItem.isAsset())
            {
                final AssetFileDescriptor fd = getAssets().openFd(currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference, so the descriptor can be closed as soon as
                // setDataSource returns.
                fd.close();
            }
            else
            { player.setDataSource(currentItem.url); }
            // The state becomes Preparing and TRACK_CHANGED goes out before prepareAsync, so the
            // screens learn of the new track before onPrepared reports it playing.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            player.prepareAsync();
        }
        catch (IOException e)
        { fail(e.getMessage()); }
    }


    private void pause()
    {
        // Only a playing track can pause; during Preparing the request is dropped.
        if (state != PlaybackState.Playing) { return; }
        player.pause();
        setState(PlaybackState.Paused);
    }


    private void stop()
    {
        // Releasing drops the player, so the hasTrack-based getters return 0 and a later play must
        // build a new one.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Playback starts as soon as preparation finishes, with no separate wait for a play
        // request.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // A live stream's completion does not move the playlist on.
        if (currentItem != null && currentItem.type.isLiveStream()) { return; }
        // The playlist picks the next index for a finished track; -1 ends playback through
        // advance.
        advance(playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // For example, what=1 on a track titled Song gives "Unable to play Song (1)".
        fail("Unable to play " + ((currentItem != null) ? currentItem.title : "the track") + " (" + what + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }


    private void fail(String message)
    {
        // Stopping first means the Stopped STATE_CHANGED broadcast goes out before the ERROR one.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }


    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }


    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        // Every call broadcasts, even when the text is unchanged.
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }


    private void setState(PlaybackState newState)
    {
        state = newState;
        // The state is also written onto the current playlist, so whoever holds that playlist can
        // read it.
        if (playlist != null) { playlist.playerState = newState; }
        // PLAYER_TYPE is always STREAM's ordinal here, whatever kind of track is playing.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        // The notification is rebuilt on every state change, including Preparing.
        updateNotification();
    }


    private void broadcast(Intent intent)
    { LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT)); }


    /** The media notification: what plays, with previous, play or pause, stop and next. */
    private void updateNotification()
    {
        // Stopping removes the notification and takes the service out of the foreground.
        if (state == PlaybackState.Stopped)
        {
            stopForeground(true);
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating an existing channel with the same values
        // performs no operation, so it is done on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing here, so its notification shows Pause and cannot be swiped
        // away.
        final boolean playing = state != PlaybackState.Paused;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, "Previous", action(getPrevAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", action(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, "Next", action(getNextAction()));
        // While playing, the service runs in the foreground. When paused, it leaves the foreground
        // but keeps the notification, reposting it with notify under the same id; since it is no
        // longer ongoing, it can be dismissed.
        if (playing) { startForeground(NOTIFICATION_ID, builder.build()); }
        else
        {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }


    private PendingIntent action(String action)
    {
        // Each action's hashCode is its request code, and the intent targets this service, so
        // tapping a notification button arrives in onStartCommand.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
