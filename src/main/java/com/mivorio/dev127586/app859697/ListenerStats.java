/*
 * An immutable value for one parsed stats reply. MetadataFetchTask builds it from the seven page
 * fields in page order, and the constructor stores each under its name. A null song title becomes
 * an empty string.
 */
package com.mivorio.dev127586.app859697;

/**
 * A station's listener statistics, as its SHOUTcast {@code /7.html} page reports them: current
 * listeners, status (0 offline, anything else online), peak, max and unique listeners, bitrate and
 * the song being played.
 */
public class ListenerStats {
    /**
     * A single shared all-zero instance, whose status 0 reads as offline. A separately built
     * all-zero ListenerStats is a different object, so reference checks against empty() do not
     * match it.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /** Takes the figures in the order of the {@code /7.html} fields. */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // The parameter order differs from the field order, so callers must pass current listeners
        // first and status second, as on the page.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared "no stats" instance; callers compare against it by reference. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /** The song being played, empty when the station sends none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
