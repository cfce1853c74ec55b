/*
 * Runnable that closes the progress dialog on the given Radio243951 and shows a long
 * unable_to_get_track_info toast when track info cannot be read.
 */
package com.mivorio.dev127586.app859697;

import android.widget.Toast;

/**
 * Handles delivery of track info failure.
 */
final class Radio243951_TrackInfoErrorNotifier
    implements Runnable
{
	Radio243951_TrackInfoErrorNotifier(Radio243951 activity)
	{
		outer = activity;
	}

	/**
	 * Held by a strong reference until the notifier itself is dropped.
	 */
	private final Radio243951 outer;

    @Override
    public final void run()
    {
        // On failure only the progress dialog is removed, and a toast is shown; the track info
        // dialog is not opened.
        outer.removeDialog(Radio243951.DIALOG_PROGRESS_ID);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
