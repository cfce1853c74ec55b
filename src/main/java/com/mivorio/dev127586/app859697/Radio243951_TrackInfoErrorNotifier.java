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

	private final Radio243951 outer;

    @Override
    public final void run()
    {
        // On failure only dialog 3 is removed, and a toast is shown; dialog 2 is not opened.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
