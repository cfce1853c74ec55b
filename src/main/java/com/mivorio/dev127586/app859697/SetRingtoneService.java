/*
 * Handles each request on the IntentService worker thread: reads the AudioItem, folder and sound
 * type from PREFIX extras, copies the asset into MediaStore, makes it the system default for that
 * type and reports the outcome by local broadcast. copyToMediaStore picks the public directory and
 * MediaStore flag from the type and returns the new content uri that setActualDefaultRingtoneUri
 * receives.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets an asset track as the default ringtone, notification or alarm sound: copies it into the
 * shared sounds folder of that type through MediaStore, flags it as that kind of sound and makes
 * it the default. Answers with the local broadcast RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra names and the result actions, e.g. PREFIX + "RINGTONE_SET".
     */
    static final String PREFIX = "com.mivorio.dev127586.app859697.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step below returns normally.
        String action = "ERROR";
        try {
            // The same asset path rule as the screens: folder + "/" + uri when a folder is set.
            String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
            Uri sound = copyToMediaStore(path, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            action = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(PREFIX + action);
        // Receivers must list CATEGORY_DEFAULT in their filter, because every category on the
        // intent has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri copyToMediaStore(String assetPath, String title, int type) throws IOException {
        String name = new File(assetPath).getName();
        String directory;
        String flag;
        // Any type other than notification or alarm, including the default, is stored as a
        // ringtone.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // guessContentTypeFromName returns null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);
        // From Android Q the row gets a folder relative to shared storage; before that, an
        // absolute file path under the public directory, which is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        // The asset opens before the row is inserted, so a missing asset fails without creating
        // one.
        try (InputStream in = getAssets().open(assetPath)) {
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + name);
            }
            OutputStream out = getContentResolver().openOutputStream(sound);
            // Copies in 8192-byte chunks until read returns -1; a 16044-byte asset takes one full
            // chunk and one of 7852.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            return sound;
        }
    }
}
