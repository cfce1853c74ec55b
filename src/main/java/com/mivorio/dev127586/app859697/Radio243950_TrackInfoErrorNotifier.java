/*
 * Runnable run when reading track info fails: it removes the REQ_GET_TRACK_INFO dialog from the
 * given Radio243950, then shows a long unable_to_get_track_info toast.
 */
package com.mivorio.dev127586.app859697;

import android.widget.Toast;

final class Radio243950_TrackInfoErrorNotifier implements Runnable {
    final Radio243950 radio;

    Radio243950_TrackInfoErrorNotifier(Radio243950 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio243950.REQ_GET_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
