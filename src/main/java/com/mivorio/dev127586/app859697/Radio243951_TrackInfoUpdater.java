/*
 * Runnable that opens the track info dialog for one AudioItem without any tags: it closes the
 * progress dialog, clears the pending request and shows the item's title and description.
 */
package com.mivorio.dev127586.app859697;

/**
 * Shows the track info dialog with the item's own title and description.
 */
final class Radio243951_TrackInfoUpdater
    implements Runnable
{
	Radio243951_TrackInfoUpdater(Radio243951 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	private final Radio243951 outer;
	private final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(Radio243951.DIALOG_PROGRESS_ID);

        // No task or item is left pending once this runs.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;

        // Only the title and description come from the item. The other fields are cleared so
        // nothing from an earlier track remains.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        // Set before showDialog, as the listener path does.
        outer.showingTrackInfo = true;
        outer.showDialog(Radio243951.DIALOG_TRACK_INFO_ID);
    }
}
