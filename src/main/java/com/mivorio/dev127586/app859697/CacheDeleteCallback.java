/*
 * Gives FileDownloadTask-style deletes from the merge path a callback that stores the service and
 * path and ignores the outcome.
 */
package com.mivorio.dev127586.app859697;

final class CacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    CacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success) {
        // Do nothing
    }

}
