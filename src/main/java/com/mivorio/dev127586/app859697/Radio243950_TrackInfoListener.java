/*
 * Receives the tags for one AudioItem and opens the track info dialog on the given Radio243950. It
 * fills the radio's trackInfo fields from the item's title and description plus the tags, marks
 * the request done, refreshes the playback UI and calls showDialog(2).
 */
package com.mivorio.dev127586.app859697;

final class Radio243950_TrackInfoListener implements TrackInfoCallback {
    final Radio243950 radio;
    final AudioItem item;

    Radio243950_TrackInfoListener(Radio243950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(Radio243950.REQ_GET_TRACK_INFO);
        // Clearing the loader and the item leaves the radio with no request in flight.
        this.radio.trackInfoLoader = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, but with blank artist, album and year rather than
        // values left from an earlier track.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The new text starts scrolled to the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so the refresh sees it as true.
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
