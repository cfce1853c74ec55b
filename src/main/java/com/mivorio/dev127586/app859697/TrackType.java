/*
 * Classifies playlist entries by reading type words and by checking a URL's path suffix against
 * known audio extensions.
 */
package com.mivorio.dev127586.app859697;

import java.util.Locale;

/**
 * What a playlist entry is: an audio file in the app's assets, a live stream, a remote audio
 * file, or a playlist (.pls) that expands into the tracks it lists. The screens' track
 * type arrays hold one word each: "asset", "stream", "file" or "playlist".
 */
public enum TrackType {
    ASSET, STREAM, FILE, PLAYLIST;

    /** Audio file extensions that make a listed URL a remote FILE rather than a STREAM. */
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".aac", ".m4a"};

    /**
     * Parses a type word from the track type arrays, ignoring case.
     * @throws IllegalArgumentException for a word that names no type
     */
    public static TrackType parse(String word) {
        // Trims and upper-cases with Locale.US so " Stream " becomes STREAM in any default locale;
        // a null word throws NullPointerException.
        return valueOf(word.trim().toUpperCase(Locale.US));
    }

    /**
     * The type of a URL listed in a .pls playlist: FILE when its path ends with an audio
     * file extension, otherwise STREAM.
     */
    public static TrackType ofUrl(String url) {
        String path = android.net.Uri.parse(url).getPath();
        if (path != null) {
            path = path.toLowerCase(Locale.US);
            for (String extension : AUDIO_EXTENSIONS) {
                if (path.endsWith(extension)) {
                    return FILE;
                }
            }
        }
        // A URL with no path, or an unlisted extension, is a STREAM.
        return STREAM;
    }

    /** True for a live stream, which has no length and cannot be downloaded. */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
