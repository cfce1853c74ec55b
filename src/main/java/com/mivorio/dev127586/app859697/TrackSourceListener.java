package com.mivorio.dev127586.app859697;

// Passes fetched listener stats on to the activity.
final class TrackSourceListener implements MetadataFetchTask.ResultListener {
	private final Radio243952 owner;
	private final AudioItem item;
	
	TrackSourceListener(final Radio243952 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ListenerStats result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Only a page that is not a stats page marks the item's uri on the owner as lastBadHtml,
		// so the next request skips the fetch. Other codes drop it.
		if (resultCode == MetadataFetchTask.ERROR_FIELDS || resultCode == MetadataFetchTask.ERROR_NO_BODY) {
    		// Save it...
    		owner.lastBadHtml = item.uri;
    	}
	}

}
