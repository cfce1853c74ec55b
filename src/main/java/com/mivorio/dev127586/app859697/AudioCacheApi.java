/*
 * Declares the callback through which cache users learn each item's new CacheState, keyed by the
 * item's track URI.
 */
package com.mivorio.dev127586.app859697;

/**
 * The cache service as its binder hands it out (ServiceBinder&lt;AudioCacheApi&gt;).
 */
public interface AudioCacheApi {

    /**
     * Told each time an item's state changes.
     */
    interface StatusListener {
        void onStatusChanged(String item, CacheItem.CacheState state);
    }
}
