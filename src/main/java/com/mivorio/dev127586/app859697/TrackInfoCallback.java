package com.mivorio.dev127586.app859697;

/**
 * Receives the tags read by {@link AssetInfoLoader} or {@link NetworkInfoLoader}, on the main
 * thread.
 */
public interface TrackInfoCallback {
    /** @param info the file's tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
