/*
 * Routes the result of a MetadataFetchTask for one AudioItem back to the given Radio243950: stats
 * go to showTrackInfo, and certain errors record the item's uri.
 */
package com.mivorio.dev127586.app859697;

final class Radio243950_TrackSourceListener implements MetadataFetchTask.ResultListener {
    final Radio243950 radio;
    final AudioItem item;

    Radio243950_TrackSourceListener(Radio243950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        // The stats are passed on unchecked; showTrackInfo receives whatever the task delivered.
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only ERROR_FIELDS and ERROR_NO_BODY (a page came back but did not parse) mark the
        // stream's uri as bad. Every other error code is ignored.
        if (code == MetadataFetchTask.ERROR_FIELDS || code == MetadataFetchTask.ERROR_NO_BODY) {
            this.radio.lastBadHtml = this.item.uri;
        }

    }
}
