/*
 * Runnable that ends a track info request without reading tags, filling the radio's dialog fields
 * from the AudioItem alone.
 */
package com.mivorio.dev127586.app859697;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank.
 */
final class Radio243950_TrackInfoUpdater implements Runnable {
    final Radio243950 radio;
    final AudioItem item;

    Radio243950_TrackInfoUpdater(Radio243950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The REQ_GET_TRACK_INFO dialog goes first, so it is gone before the track info dialog
        // opens.
        this.radio.removeDialog(Radio243950.REQ_GET_TRACK_INFO);
        this.radio.trackInfoLoader = null;
        this.radio.trackInfoItem = null;
        // This refresh runs before showingTrackInfo becomes true.
        this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // The flag and every field are set before showDialog(2), so the dialog reads this item.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
