/*
 * Marks one track downloaded in an index file on the IntentService worker thread. The map comes
 * from AudioCacheService, else from the file, else a new empty one, so the record is kept even
 * when no cache is loaded. The result is written with AudioCacheSaver.writeFile.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to the file PATH in the cache index file
 * AUDIO_CACHE_FILENAME: in the map registered under that name, else in the file's own content,
 * then writes the file. It broadcasts SAVED or ERROR with all the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT ...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev127586.app859697.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is ignored, and no broadcast is sent for it.
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.readFile(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // Only the last path segment is kept, e.g. /cache/dir/abc.mp3 becomes abc.mp3, since
            // paths are rebuilt from the shared cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // On a registered map, the status listener hears DOWNLOADED unless the item was
            // already in that state.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev127586.app859697.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, the autoplay ones included, go back so the receiver can act on the
        // same request.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
