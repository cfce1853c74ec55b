/*
 * Looks up the tags of one remote track. doInBackground opens the first url with a
 * MediaMetadataRetriever on the loader's background step and turns it into a TrackInfo.
 * onPostExecute then passes that result, or null on failure, to the callback given at
 * construction.
 */
package com.mivorio.dev127586.app859697;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags off the main thread and hands them to its callback: a
 * {@link TrackInfo} (a tag the file lacks is null), or null when the url cannot be read.
 */
public class NetworkInfoLoader extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public NetworkInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read, and it is opened with an empty header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            return null;
        } finally {
            try {
                // The retriever is released on every path, after a successful read or a failed
                // one.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
