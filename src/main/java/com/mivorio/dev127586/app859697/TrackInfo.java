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

    /**
     * Reads the tags from a retriever whose data source is set. The year falls back to the first
     * four characters of the date tag (e.g. "20240101T000000.000Z" gives "2024").
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        return info;
    }
}
