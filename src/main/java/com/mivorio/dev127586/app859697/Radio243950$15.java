package com.mivorio.dev127586.app859697;

final class Radio243950$15 implements MetadataFetchTask.ResultListener {
    final Radio243950 radio;
    final AudioItem item;

    Radio243950$15(Radio243950 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        Radio243950.showTrackInfo(this.radio, this.item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html. Every other error code is ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }

    }
}
