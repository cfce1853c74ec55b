/*
 * Writes a registered cache map back to its index file on the IntentService worker thread, one
 * request at a time. writeFile goes through AtomicFile and is shared with AudioCacheUpdater. The
 * quiet notification that both services show in the foreground while they run is also built here.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the private file of that
 * name, then broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Its own id: stopping this service must not take down the download notification.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
        String result = "ERROR";
        // Only a map already registered with AudioCacheService is saved; without one the answer is
        // ERROR and nothing is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev127586.app859697.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME is passed back to the receiver.
        broadcastIntent.putExtra("com.mivorio.dev127586.app859697.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the map to the private file through AtomicFile, so a failed write leaves the old
     * index in place.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            BufferedOutputStream buffered = new BufferedOutputStream(out);
            map.write(buffered);
            // All buffered bytes must reach out before finishWrite syncs and closes it; otherwise
            // the tail of the index would be lost.
            buffered.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the partial file and keeps the previous one before the error is
            // passed on.
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * The quiet notification the index writers show while they run, on the channel
     * AudioCacheService made.
     */
    static Notification foregroundNotification(Context context) {
        // The channel is named by id only, so it must already exist when a service on API 26 or
        // later shows this in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
