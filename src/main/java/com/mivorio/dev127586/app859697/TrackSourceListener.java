package com.mivorio.dev127586.app859697;

// Passes fetched listener stats on to the activity.
final class TrackSourceListener implements ListenerStatsTask.ResultListener {
	private final Radio243952 owner;
	private final AudioItem item;
	
	TrackSourceListener(final Radio243952 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStatsLoaded(ListenerStats result) {
		Radio243952.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onResponse(String html, int resultCode) {
		// Only result codes -3 and -1 keep the returned HTML on the owner as lastBadHtml. Other
		// codes drop it.
		if (resultCode == -3 || resultCode == -1) {
    		// Save it...
    		owner.lastBadHtml = html;
    	}
	}

}
