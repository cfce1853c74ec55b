/*
 * Opens an asset's descriptor slice with MediaMetadataRetriever in the loader's background step
 * and turns its tags into a TrackInfo. The result, null on failure, goes to the callback in the
 * post-execute step. Once executed, the loader owns the descriptor and closes it.
 */
package com.mivorio.dev127586.app859697;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags off the main thread and hands them to its callback: a {@link TrackInfo}
 * (a tag the file lacks is null), or null when the asset cannot be read. Closes the descriptor.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor passed to execute is used.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine the retriever to the asset's own bytes, since an asset
            // descriptor may point into a larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            return null;
        } finally {
            // Release and close are guarded separately, so a failure of one still lets the other
            // run.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
