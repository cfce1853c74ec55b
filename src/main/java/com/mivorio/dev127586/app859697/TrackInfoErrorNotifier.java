/*
 * Runnable that removes the owner's dialog 3, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev127586.app859697;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	private final Radio243952 owner;
	
	TrackInfoErrorNotifier(Radio243952 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dismiss "please wait" dialog here.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
