package com.mivorio.dev127586.app859697;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. Only what the playlist model and the PlaylistManagers compile
 * against is here; the AudioService issue replaces this file.
 */
public class AudioService extends Service {

    /** The player's state, also kept on each Playlist. */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by the PlaylistManagers on their worker thread after a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist p) {
        // filled by the AudioService issue
    }

    /** Called by the PlaylistManagers on their worker thread after a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist p) {
        // filled by the AudioService issue
    }
}
