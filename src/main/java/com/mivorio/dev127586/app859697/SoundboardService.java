/*
 * Plays soundboard clips through the AudioService base class on the system stream, using
 * notification id 2. Commands arrive as intents in onStartCommand, which matches the action string
 * and calls restart, pause, skip, stop, rewind, playUrl, pauseIfPlaying or playIfPaused. A
 * receiver registered in onCreate and unregistered in onDestroy turns the headphones-unplugged
 * "becoming noisy" broadcast into a pause through that same method. Audio focus is requested as
 * transient and may-duck; on Android O and later, one cached AudioFocusRequest serves both the
 * request and the abandon calls.
 */
package com.mivorio.dev127586.app859697;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    /**
     * The playback and track callbacks from here down are empty for this service.
     */
    @Override
    protected final void onStartPlayback() {
    }

    @Override
    protected final void onStopPlayback() {
    }

    @Override
    protected final void onPausePlayback() {
    }

    @Override
    protected final void onResumePlayback() {
    }

    @Override
    protected final void onTrackChanged(final String newTrackId) {
    }

    @Override
    protected final void onTrackTime(final String currentTrackId, final long currentTrackTime) {
    }

    @Override
    public final String getPlayAction() {
        // These action strings are the keys that onStartCommand compares incoming intents against.
        return "com.mivorio.dev127586.app859697.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev127586.app859697.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev127586.app859697.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev127586.app859697.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev127586.app859697.soundboard.action.REWIND";
    }

    /**
     * Built on first use by buildAudioFocusRequest and kept for the life of the service.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {

        // Reusing one instance keeps focus requests and focus abandons paired on the same object.
        // setWillPauseWhenDucked makes the system notify audioFocusHelper when ducking is needed
        // instead of lowering the volume itself.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state changes to NO_FOCUS only if focus was held and the helper reports success;
            // if abandoning fails, the state stays FOCUSED.
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                audioFocus = AudioFocus.NO_FOCUS;
            }
        }
        else {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                audioFocus = AudioFocus.NO_FOCUS;
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held, so repeated plays do not request focus
            // again.
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
        else {
            // Before Android O the focus hint is passed directly as an int instead of a request
            // object.
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to onStartCommand in this process, not sent
                // through the system, and the pause branch reads only its action.
                Intent serviceIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev127586.app859697.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(serviceIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        try {
            // Registration goes through the application context, and any failure is ignored, so
            // the service still starts without the noisy receiver.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        try {
            // Exceptions are ignored, for example when the receiver was never registered because
            // registration in onCreate failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent does nothing, and so does an action that matches none of the strings
        // below.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restart(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.mivorio.dev127586.app859697.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.mivorio.dev127586.app859697.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev127586.app859697.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the system kills the service, it is not recreated unless intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    final void restart(Intent intent) {

        // Rewind the current sound before playing it again
        if (playbackState == PlaybackState.Playing && player != null && player.canPerform(PlayerController.Action.SEEK_TO)) {
            // Seeking is done only when the player reports that it supports SEEK_TO.
            player.seekTo(0);
        }

        super.restart(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {

        // Marks the state as playing and shows "title (playing text)" in the notification before
        // configureAndStartPlayer begins playback.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        configureAndStartPlayer();
    }
}
