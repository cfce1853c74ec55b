/*
 * Downloads one URL to a file per queued intent on the IntentService worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the
 * starting intent's extras. onHandleIntent reads the extras into fields and calls downloadFile,
 * which holds a Wi-Fi lock and streams through HttpUtils with a DownloadProgressListener. Cancel
 * requests bypass the queue: onStartCommand runs on the main thread, matches them against the
 * fromUri and lastTimestamp fields and sets both the service's and the listener's cancelled flags.
 * Those flags and fields are volatile because the main and worker threads both touch them.
 */
package com.mivorio.dev127586.app859697;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A start with this action stops the running download when its FROM_URI is absent, or when it
     * matches the current URL and its timestamp is not older.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev127586.app859697.FileDownloader.action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev127586.app859697.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev127586.app859697.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev127586.app859697.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev127586.app859697.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev127586.app859697.FileDownloader.broadcast.ERROR";

    // extras
    public static final String EXTRA_FROM_URI = "com.mivorio.dev127586.app859697.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev127586.app859697.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev127586.app859697.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev127586.app859697.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev127586.app859697.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev127586.app859697.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev127586.app859697.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev127586.app859697.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev127586.app859697.extra.TOTAL_BYTES";

    /**
     * URL of the download in progress, written on the worker thread and compared on the main
     * thread by cancel requests.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request; a cancel with an earlier nonzero timestamp is ignored.
     */
    private volatile long lastTimestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to pick CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, kept in a field so onDestroy and onStartCommand can set its
     * own cancelled flag.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        // The name is used for the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Prevent callbacks from processing additional progress updates.
        cancelled = true;
        // onProgress reads the listener's flag, not the service's, so both must be set.
        if(progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every start is queued here; a CANCEL was already handled in onStartCommand.
        if(ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields so a cancel arriving on the main thread can be matched against the
        // running download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(fromUri == null || toPath == null) {
            // ERROR carries a string resource message and the original extras; no download is
            // attempted.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked first, so a cancel that lands after the transfer finished still reports
        // CANCELLED rather than DOWNLOADED.
        if(cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means an IOException occurred, and ERROR has already been broadcast, or
        // no connection was opened.
        if(downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the destination file on success or when an existing file is kept, and null when
     * either argument is null, no connection was opened or an IOException was caught after ERROR
     * was broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {

        if(fromUri == null || toPath == null) return null;

        // determine destination file
        File toFile = new File(toPath);
        // If the target is a directory, a file name is guessed from the URL and appended. An
        // IllegalArgumentException from here is not caught by the IOException handler below.
        if(toFile.isDirectory()) {
            // For example, a URL ending in /data.zip gives data.zip, stored inside the given
            // directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // return file without attempting to download, if overwrite == false
        if(!overwrite && toFile.exists()) {
            // Returned without any DOWNLOADING or PROGRESS broadcast, so onHandleIntent reports
            // DOWNLOADED at once.
            return toFile;
        }

        File downloadedFile = null;

        // acquire wifi lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps the Wi-Fi radio up for the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            // acquire lock
            //noinspection ConstantConditions
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download continues without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // May differ from the requested path when a directory was given.
            String toAbsolutePath = toFile.getAbsolutePath();

            // broadcast DOWNLOADING
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if(originalIntent != null) {
                i.putExtras(originalIntent.getExtras());
            }
            // Put after the copied extras so the resolved values replace the caller's own FROM_URI
            // and TO_PATH.
            i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            i.putExtra(FileDownloader.EXTRA_TO_PATH, toAbsolutePath);
            broadcastManager.sendBroadcast(i);

            // the listener is updated each time downloadFile is called, so that it will be
            // available to onDestroy
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // The local copy keeps this download on the listener built for it, even if the field
            // is later replaced.
            DownloadProgressListener listener = progressListener;
            if(fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection leaves downloadedFile null, so neither DOWNLOADED nor ERROR is
            // broadcast.
            if(connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type follows the
                // same ERROR path as a network failure.
                if(unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // The listener passed here is the one whose cancelled flag cancel requests and
                // onDestroy set.
                HttpUtils.downloadToFile(connection, toFile, listener);
                downloadedFile = toFile;
            }
        } catch(IOException e) {
            e.printStackTrace();
            // The exception message may be null, in which case ERROR carries no readable text.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // release lock
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloadedFile;
    }

    /**
     * Like the other helpers, copies every extra of the starting intent so receivers can match on
     * their own keys, then sets the service's keys last so they win.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries no TO_PATH, only the URL of the stopped download.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * errorMessage comes either from a string resource or from a caught exception.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Runs on the main thread for every start before the intent is queued, so a cancel takes
     * effect while onHandleIntent is still blocked in a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampOk = true;
                // Compared only when both are nonzero: a cancel stamped 100 against a running 150
                // is ignored, while 0 on either side always passes.
                if(timestamp != 0 && lastTimestamp != 0) {
                    if(timestamp < lastTimestamp) {
                        timestampOk = false;
                    }
                }
                // Because && binds tighter than ||, a null FROM_URI cancels unconditionally, while
                // a non-null one must be nonempty, equal the running URL and pass the timestamp
                // check.
                if(fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk == true) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running download's URL, since the cancel intent's own may be
                    // null.
                    broadcastCancelled(this.fromUri, intent);
                    // Ending the service also leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still queued; onHandleIntent skips the cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpUtils progress callbacks for one download into PROGRESS broadcasts; its flag is
     * written on the main thread and read on the worker thread, hence volatile.
     */
    final class DownloadProgressListener implements HttpUtils.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Stays 0 until called, which affects both the broadcasts and the interval below.
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // After a cancel no further PROGRESS is sent, and the returned true tells the caller
            // of the cancel.
            if(!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * Worked numbers: 100 MB total gives 5 MB steps; 10 MB total gives 512 KB, so the
         * 2097152-byte floor applies; an unknown total of 0 also gives 2 MB.
         */
        @Override
        public int getProgressInterval() {
            // report every 5% of the total, but no more often than every 2 MB
            return Math.max((int) (totalBytes * 0.05d), 2048 * 1024);
        }
    }

    /**
     * Called on the worker thread from onProgress; totalBytes is whatever setTotalBytes last
     * stored, possibly 0.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
            i.putExtras(originalIntent.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }

}
