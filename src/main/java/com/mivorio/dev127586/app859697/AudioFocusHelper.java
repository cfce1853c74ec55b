/*
 * Wraps the service's AudioManager. The request and abandon overloads pick the legacy
 * listener-based calls or the API 26 AudioFocusRequest ones. onAudioFocusChange writes the
 * service's audioFocus field and drives its player volume and pause. The same helper serves as the
 * legacy listener and as the listener inside the service's focus requests.
 */
package com.mivorio.dev127586.app859697;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons the audio focus for an AudioService, and applies focus changes to it: a
 * loss pauses playback, a loss that may duck lowers the volume, a gain restores it. Each request
 * or abandon call returns true when the AudioManager granted it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /** The volume while another app holds the focus and lets us duck. */
    static final float DUCK_VOLUME = 0.2f;

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Legacy request on the service's stream type, before API 26. */
    public boolean requestFocus(int durationHint) {
        // The legacy request registers this helper as listener, and abandonFocus must pass the
        // same object to release it.
        return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        PlayerController player = service.player;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Full volume undoes a duck; a gain does not restart a paused track.
                service.audioFocus = AudioFocus.FOCUSED;
                if (player != null) {
                    player.setVolume(1f);
                }
                break;
            // Ducking changes only the volume; audioFocus stays as it was.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    player.setVolume(DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss: the next playback has to ask again.
                service.audioFocus = AudioFocus.NO_FOCUS;
                // true: a loss that finds the service stopped broadcasts nothing.
                service.pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss keeps audioFocus FOCUSED, so a later resume does not request it
                // again.
                service.pause(true);
                break;
            default:
                break;
        }
    }
}
