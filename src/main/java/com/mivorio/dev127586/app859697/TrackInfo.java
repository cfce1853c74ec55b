/*
 * Plain holder for four tag strings, filled in one go by from.
 */
package com.mivorio.dev127586.app859697;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags: title, artist, album and year. A tag the file does not carry is null.
 */
public class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Title is read too, though the track info listeners here take the title from the
        // AudioItem.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
