package com.mivorio.dev127586.app859697;

/**
 * Handles the result of fetching track metadata.
 */
final class Radio243951$15
    implements MetadataFetchTask.ResultListener
{
	/**
	 * Binds the activity and the item being resolved, so results can be routed back to both.
	 */
	Radio243951$15(Radio243951 activity, AudioItem audioItem)
	{
		super();
		outer = activity;
		item = audioItem;
	}

	private final Radio243951 outer;
    private final AudioItem item;

	/**
	 * Handles a successfully resolved track
	 * @param track The resolved track
	 */
    @Override
    public final void onTrackResolved(ResolvedTrack track)
    {
        outer.onFinishedResolvingTrack(item, track);
    }

	/**
	 * Handles a failed fetch. Keeps the html for the failure codes -3 and -1.
	 * @param html HTML returned, or null
	 * @param failCode Error code returned
	 */
    @Override
    public final void onFetchFailed(String html, int failCode)
    {
        // Only failure codes -3 and -1 keep the HTML. Other codes leave lastBadHtml unchanged.
        if ((failCode == -3) || (failCode == -1))
        {
            outer.lastBadHtml = html;
        }
    }
}
