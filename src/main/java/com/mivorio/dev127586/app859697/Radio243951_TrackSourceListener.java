/*
 * Sends the outcome of a MetadataFetchTask for one AudioItem to the given Radio243951: stats are
 * shown through showTrackInfo, and a page that did not parse records the item's uri.
 */
package com.mivorio.dev127586.app859697;

/**
 * Handles the result of fetching track metadata.
 */
final class Radio243951_TrackSourceListener
    implements MetadataFetchTask.ResultListener
{
	/**
	 * Binds the activity and the item being resolved, so results can be routed back to both.
	 */
	Radio243951_TrackSourceListener(Radio243951 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	private final Radio243951 outer;
    private final AudioItem item;

	/**
	 * Handles the fetched stats, or null when the fetch failed
	 * @param stats The station's stats
	 */
    @Override
    public final void onResult(ListenerStats stats)
    {
        // The item bound at construction goes with the stats, so the result belongs to the track
        // that was asked about.
        outer.showTrackInfo(item, stats);
    }

	/**
	 * Handles a failed fetch. Records the item's uri for ERROR_FIELDS and ERROR_NO_BODY.
	 * @param html HTML returned, or null
	 * @param failCode Error code returned
	 */
    @Override
    public final void onError(String html, int failCode)
    {
        // Only ERROR_FIELDS and ERROR_NO_BODY (a page that is not a stats page) mark the stream as
        // bad, so the next request skips the fetch. Other codes leave lastBadHtml unchanged.
        if ((failCode == MetadataFetchTask.ERROR_FIELDS) || (failCode == MetadataFetchTask.ERROR_NO_BODY))
        {
            // A later failure of either kind overwrites this uri; only one is kept.
            outer.lastBadHtml = item.uri;
        }
    }
}
