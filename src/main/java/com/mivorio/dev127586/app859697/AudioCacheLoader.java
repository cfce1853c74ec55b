/*
 * Runs as an IntentService, so load requests are handled one after another on its worker thread.
 * readFile opens the index through AtomicFile and parses it with AudioCacheMap.read, and the
 * outcome picks the broadcast's action suffix. AudioCacheUpdater reuses readFile for indexes that
 * are not registered.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file named by FILENAME from the private files into a new AudioCacheMap,
 * registers it with AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the request's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev127586.app859697.extra.FILENAME");
        // Stays ERROR when reading throws, so a damaged or unreadable index is reported rather
        // than treated as missing.
        String result = "ERROR";
        try {
            AudioCacheMap map = readFile(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                // Registered before the broadcast: the LOADED handler fetches it through getCache.
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev127586.app859697.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so the receiver can tell which file and which merge mode
        // this answer is for.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The index file read into a new map, or null when there is no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        InputStream in;
        try {
            in = file.openRead();
        } catch (FileNotFoundException e) {
            // A missing file is the one case that yields null instead of an exception.
            return null;
        }
        try {
            // No delete listener here: items read past capacity still have their files deleted by
            // dropOverflow, but no one is told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.read(new BufferedInputStream(in));
            return map;
        } finally {
            in.close();
        }
    }
}
