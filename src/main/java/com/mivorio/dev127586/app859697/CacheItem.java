/*
 * A plain mutable record. Its public fields start as empty strings, false, NONE and zero, so an
 * item from empty() has no file name, is not cached and has zero progress.
 */
package com.mivorio.dev127586.app859697;

/**
 * One entry of the audio cache index: the track URI it is kept under, the name of its file in
 * the cache directory, whether that file is complete, its state and the saved play position.
 */
public class CacheItem {

    /**
     * Download and play states of a cached track. STATUS_CHANGE broadcasts carry the name.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key = "";
    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A new item that stands for a track the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call makes a fresh instance, so a caller may change it without touching anyone
        // else's.
        return new CacheItem();
    }
}
