/*
 * An AsyncTask that deletes every path passed to execute on a worker thread. It then reports on
 * the main thread whether each delete succeeded.
 */
package com.mivorio.dev127586.app859697;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= goes on deleting after a failure, so every path is tried. With no paths the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, in which case the result is dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
