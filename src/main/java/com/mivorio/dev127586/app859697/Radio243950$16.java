package com.mivorio.dev127586.app859697;

final class Radio243950$16 implements TrackInfoCallback {
    final Radio243950 radio;
    final AudioItem item;

    Radio243950$16(Radio243950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio243950.clearTrackInfo(this.radio);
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
        Radio243950.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, so the refresh sees it as true.
        Radio243950.refreshPlaybackUi(this.radio);
        this.radio.showDialog(2);
    }
}
