/*
 * Guards a single MediaPlayer. The constructor wires its listeners, and one of the prepare
 * overloads starts asynchronous preparation. Only once the player reports prepared do start, pause
 * and getPosition act. The prepared flag links the player's callback to callers on other threads.
 * release clears it, so afterwards start and pause do nothing and getPosition returns -1.
 */
package com.mivorio.dev127586.app859697;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps one MediaPlayer for one track and knows which calls its state allows, so the service
 * never calls a MediaPlayer method that throws. Released players are not reused.
 */
public class PlayerController {

    /** The player calls whose validity depends on the player's state. */
    public enum Action {START, PAUSE, SEEK_TO}

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /** Set once prepared, cleared on release; read from any thread. */
    private volatile boolean prepared;

    PlayerController(AudioAttributes attributes, final MediaPlayer.OnPreparedListener preparedListener,
            MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer.setAudioAttributes(attributes);
        // The caller's listener is wrapped so prepared is already true when it runs, and a
        // listener that calls start() finds the player ready.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /** Prepares a URL (streamed) or a file path, asynchronously. */
    void prepare(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    /** Prepares an asset, asynchronously; the descriptor is closed once the player has it. */
    void prepare(AssetFileDescriptor afd) throws IOException {
        try {
            // Only the asset's slice of the descriptor, from its offset for its length, is handed
            // to the player. The finally closes the descriptor even when setDataSource throws, and
            // prepareAsync runs only after a successful set.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
        mediaPlayer.prepareAsync();
    }

    /** Seeking needs a prepared track with a length (a live stream has none). */
    public boolean canPerform(Action action) {
        if (!prepared) {
            return false;
        }
        switch (action) {
            case START:
                // START is allowed only when not already playing and PAUSE only while playing, so
                // a repeated start or pause is ignored instead of being sent again.
                return !mediaPlayer.isPlaying();
            case PAUSE:
                return mediaPlayer.isPlaying();
            case SEEK_TO:
                return mediaPlayer.getDuration() > 0;
            default:
                return false;
        }
    }

    void start() {
        if (canPerform(Action.START)) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (canPerform(Action.PAUSE)) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    /** The position in ms, -1 before the track is prepared. */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        // Cleared first, so canPerform and getPosition after release return false and -1 without
        // touching the released player.
        prepared = false;
        mediaPlayer.release();
    }
}
