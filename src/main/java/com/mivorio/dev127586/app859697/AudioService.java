/*
 * Runs one PlayerController at a time for the installed Playlist. Play, skip, rewind and
 * completion all end in startItem, which releases the old player, announces the track, takes the
 * focus and prepares the new player; onPrepared then starts it. setPlaybackState is the single
 * place the state changes, and it mirrors the state onto the playlist and broadcasts it. A
 * main-thread Handler runs the one-second position tick while Playing. Overridable hooks, the
 * stream type and the notification id let a subclass such as SoundboardService adapt the service.
 */
package com.mivorio.dev127586.app859697;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist: PLAY (with TRACK_INDEX), PAUSE, STOP,
 * SKIP (next) and REWIND (previous) intents drive it; on completion it follows the playlist's
 * repeat and shuffle modes. Every change is sent as a local broadcast, always after the playlist
 * is installed, because the screens drop broadcasts for a list that is not the service's.
 * Getters read plain volatile fields, so the screens' background tasks may call them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The player's state, also kept on each Playlist. */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    /**
     * Each action is this prefix plus its name, e.g. PLAY gives the prefix followed by PLAY; the
     * getters below build them.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev127586.app859697.audio.action.";
    static final String EXTRA_PREFIX = "com.mivorio.dev127586.app859697.extra.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev127586.app859697.broadcast.";

    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = EXTRA_PREFIX + "IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The playing notification's channel; ACS uses "audio_cache". */
    static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** Set by the screens (always 3) and from the PLAYER_TYPE extra; sent with STATE_CHANGED. */
    public int playerType;

    /**
     * Created in onCreate; the focus methods still check it for null.
     */
    AudioFocusHelper audioFocusHelper;
    /**
     * Written by requestAudioFocus, abandonAudioFocus and AudioFocusHelper's focus changes.
     */
    volatile AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    /**
     * Changed only through setPlaybackState.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    /** The player of the current track; null while stopped. */
    volatile PlayerController player;

    /**
     * Replaced by setPlaylist; methods copy it into a local first, so one call works on one list.
     */
    private volatile Playlist playlist;
    /**
     * Set by startItem and cleared by stop.
     */
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    /** When set, a playlist handed over while stopped starts playing its current track. */
    private boolean autoPlay;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * On the main looper, so the position tick always runs on the main thread.
     */
    private Handler handler;

    /** Broadcasts the position and reports the track time every second while playing. */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick reposts itself only while Playing, so pause or stop ends the chain even if
            // a run was already queued.
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                broadcastPosition(position);
                AudioItem item = currentItem;
                if (item != null) {
                    onTrackTime(item.uri, position);
                }
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because a Service has no usable Context before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        audioFocusHelper = new AudioFocusHelper(this);
        // Channels exist only from API 26; low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The tick is removed first so it cannot run against a released player.
        handler.removeCallbacks(positionTick);
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    /** The START bind intent carries the player type. */
    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the current player type.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Matched through the getters, so overriding them changes which actions this service
            // answers.
            if (getPlayAction().equals(action)) {
                restart(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The service is not restarted after its process is killed; the null check covers any null
        // intent anyway.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** Music by default; SoundboardService plays on the system stream. */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** SoundboardService uses 2. */
    int getNotificationId() {
        return 1;
    }

    // Playback hooks for subclasses; the base does nothing in them.

    protected void onStartPlayback() {
    }

    protected void onStopPlayback() {
    }

    protected void onPausePlayback() {
    }

    protected void onResumePlayback() {
    }

    protected void onTrackChanged(String newTrackId) {
    }

    /** Called every second while playing, with the position in ms. */
    protected void onTrackTime(String currentTrackId, long currentTrackTime) {
    }

    /** Attributes of the stream type, so an override of getStreamType applies to them. */
    AudioAttributes buildAudioAttributes() {
        // setLegacyStreamType lets the builder derive the usage and content type from the stream.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Built afresh for each request and abandon, with the same attributes and listener.
     */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(buildAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
    }

    /**
     * Called before playback starts: takes the audio focus, so that a later loss of it pauses
     * playback (AudioFocusHelper). The state changes only when the request is granted.
     */
    void requestAudioFocus() {
        // No request is made while already focused, e.g. on a resume after a transient loss.
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            // A refused request leaves NO_FOCUS; the caller goes on preparing or starting the
            // track regardless.
            if (granted) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
    }

    /**
     * Called on stop: gives the audio focus back, so the app that had it can resume on its gain.
     */
    void abandonAudioFocus() {
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                    : audioFocusHelper.abandonFocus();
            // A failed abandon keeps FOCUSED, so the next stop tries again.
            if (abandoned) {
                audioFocus = AudioFocus.NO_FOCUS;
            }
        }
    }

    /**
     * The PLAY handler: plays TRACK_INDEX of the service's playlist, its first track when the
     * index is below 0 (no track chosen yet). The same item resumes when paused and keeps playing
     * when playing.
     */
    void restart(Intent intent) {
        // An intent without PLAYER_TYPE keeps the current type.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // Example: no extra gives -1, clamped to 0, the first track; an index past the end is
        // rejected by play.
        play(Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), 0));
    }

    private void play(int index) {
        Playlist list = playlist;
        // No playlist or a bad index changes nothing and broadcasts nothing.
        if (list == null || !list.isValidIndex(index)) {
            return;
        }
        AudioItem item = list.getItem(index);
        // The playlist's current index moves even when the same item is already loaded.
        list.setCurrentIndex(index);
        // stop clears currentItem, so a match is only possible while Preparing, Playing or Paused;
        // Preparing and Playing are left alone.
        if (item.matches(currentItem) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startItem(item);
    }

    /**
     * From Stopped or another item to Preparing: installs the item and its text, takes the focus
     * and prepares the player (an asset through the playlist's folder, anything else by its uri).
     */
    private void startItem(AudioItem item) {
        // The old tick and player go first, so neither outlives the track it belongs to.
        handler.removeCallbacks(positionTick);
        releasePlayer();
        currentItem = item;
        // Derived from currentItem, so it must follow the assignment above.
        nowPlayingText = getCurrentTitle();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // The subclass hook sees the new uri after the screens were told of the change.
        onTrackChanged(item.uri);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        requestAudioFocus();
        // Completion advances through onTrackCompleted, and any player error goes to fail.
        player = new PlayerController(buildAudioAttributes(), this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Preparing is broadcast before prepare is called, so the Playing set by onPrepared always
        // follows it.
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder sounds and uri a.mp3 open sounds/a.mp3; a null or empty folder
                // opens a.mp3.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                player.prepare(getAssets().openFd(path));
            } else {
                player.prepare(item.uri);
            }
        } catch (IOException e) {
            // An asset or source that cannot be opened ends in fail, which stops and broadcasts
            // the error.
            fail();
        }
    }

    /** From Preparing to Playing. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The foreground notification appears only once the track is prepared.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configureAndStartPlayer();
    }

    /** Starts the prepared player at full volume and the position tick. */
    void configureAndStartPlayer() {
        PlayerController p = player;
        // The player may be gone if the service stopped before preparing finished.
        if (p == null) {
            return;
        }
        // Every start is at full volume, undoing any duck left from before.
        p.setVolume(1f);
        p.start();
        onStartPlayback();
        // Removing first keeps a single tick chain.
        handler.removeCallbacks(positionTick);
        handler.postDelayed(positionTick, DateUtils.SECOND_IN_MILLIS);
    }

    /** From Paused to Playing. */
    private void resume() {
        PlayerController p = player;
        // Nothing happens when there is no player or the controller refuses START.
        if (p != null && p.canPerform(PlayerController.Action.START)) {
            requestAudioFocus();
            p.start();
            setPlaybackState(PlaybackState.Playing);
            onResumePlayback();
            // pause removed the tick, so resume posts it again.
            handler.postDelayed(positionTick, DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * From Playing to Paused. A pause that finds the service stopped answers with the Stopped
     * state, so the sender's controls follow, unless ignoreIfStopped is set.
     */
    void pause(boolean ignoreIfStopped) {
        PlayerController p = player;
        if (playbackState == PlaybackState.Playing && p != null) {
            handler.removeCallbacks(positionTick);
            p.pause();
            setPlaybackState(PlaybackState.Paused);
            onPausePlayback();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // Broadcasting Stopped again lets a sender whose controls still show playback catch
            // up.
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /** Plays the URL in the intent's data, titled by its TITLE extra, outside any playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        // Without data nothing happens; the playlist and its current index are never touched here.
        if (url != null) {
            startItem(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, TrackType.ofUrl(url)));
        }
    }

    /** Next track of the playlist (manual advance: wraps at the end). */
    void skip() {
        Playlist list = playlist;
        // A new track starts only when next reports a move; the empty check comes first.
        if (list != null && list.size() > 0 && list.next(Playlist.AdvanceReason.MANUAL)) {
            startItem(list.getCurrentItem());
        }
    }

    /** Previous track of the playlist (wraps to the last). */
    void rewind() {
        Playlist list = playlist;
        // previous reports whether it moved; the wrap to the last track happens in the playlist.
        if (list != null && list.size() > 0 && list.previous()) {
            startItem(list.getCurrentItem());
        }
    }

    /** Follows the playlist's repeat and shuffle modes; nothing more to play stops. */
    private void onTrackCompleted() {
        Playlist list = playlist;
        // COMPLETED lets the playlist apply repeat and shuffle; a false answer stops the service.
        if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(list.getCurrentItem());
        } else {
            stop();
        }
    }

    /** A player or data-source error: stops, then reports it (after Stopped, so it stays shown). */
    private void fail() {
        // Built before stop, which clears nowPlayingText.
        String message = getString(R.string.audio_error, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** From any state to Stopped: releases the player and the focus and leaves the foreground. */
    public void stop() {
        handler.removeCallbacks(positionTick);
        releasePlayer();
        abandonAudioFocus();
        // true also removes the playing notification.
        stopForeground(true);
        currentItem = null;
        nowPlayingText = "";
        setPlaybackState(PlaybackState.Stopped);
        // The hook runs after the Stopped broadcast.
        onStopPlayback();
    }

    /** Seeks the current track back to its start. */
    public void resetPosition() {
        PlayerController p = player;
        if (p != null && p.canPerform(PlayerController.Action.SEEK_TO)) {
            p.seekTo(0);
            // The position is broadcast at once rather than on the next tick, which does not run
            // while paused.
            broadcastPosition(0);
        }
    }

    private void releasePlayer() {
        PlayerController p = player;
        // The field is cleared before release, so readers such as getCurrentPosition see null
        // rather than a released player.
        player = null;
        if (p != null) {
            p.release();
        }
    }

    /** Every state change goes through here and is broadcast by name. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            // The list keeps the state too, so it travels with the playlist.
            list.state = state;
        }
        // Carries the state by name together with the player type, so each receiver can tell which
        // player the state belongs to.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Shows (or replaces) the foreground notification; a tap opens the playlist's screen. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Playlist list = playlist;
        // Without an owner class the notification has no tap action.
        if (list != null && list.ownerClassName != null) {
            // SINGLE_TOP reuses the screen when it is already on top instead of stacking another.
            Intent open = new Intent().setClassName(this, list.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists from API 23 and is required from API 31.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent, refreshed with the
            // latest target.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        // With the same id, this both starts foreground mode and replaces the notification already
        // shown.
        startForeground(getNotificationId(), builder.build());
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Installs the playlist; it starts playing only with autoplay on and the service stopped. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playing or paused service keeps its track; only the stored list changes.
        if (autoPlay && playlist != null && playbackState == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // No playlist or no mode reads as SEQUENTIAL.
        return list != null && list.shuffleMode != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Stored on the playlist, whose next(COMPLETED) follows it. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // Ignored when no playlist is installed.
            list.repeatMode = mode;
        }
    }

    /**
     * True from startItem until stop, including while Preparing and Paused.
     */
    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title, or its uri when it has none; "" without a current item. */
    String getCurrentTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        // Example: title "" with uri a.mp3 gives a.mp3.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** The text the screens show for the current track; "" while stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        PlayerController p = player;
        return p != null ? p.getPosition() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    /**
     * Called by the PlaylistManagers on their worker thread after a playlist is loaded. Nothing
     * to do: the screens hand the loaded list over with setPlaylist themselves.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
    }

    /**
     * Called by the PlaylistManagers on their worker thread after a playlist is expanded. Nothing
     * to do: the screens hand the expanded list over with setPlaylist themselves.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }
}
