/*
 * Receives the tags for one AudioItem and opens the track info dialog on the given Radio243951. It
 * closes the progress dialog, clears the pending task and item, fills the trackInfo fields from
 * the item and the tags, then shows DIALOG_TRACK_INFO_ID.
 */
package com.mivorio.dev127586.app859697;

/**
 * Handles delivery of track info.
 */
final class Radio243951_TrackInfoListener
    implements TrackInfoCallback
{
	Radio243951_TrackInfoListener(Radio243951 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	private final Radio243951 outer;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(Radio243951.DIALOG_PROGRESS_ID);

        // Nulling trackInfoTask and trackInfoItem marks that no request is pending any more.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;
        // When no info arrives, the artist, album and year are cleared, so values from an earlier
        // track are not shown.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast line is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields are set before showDialog, so the dialog reads the current item.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(Radio243951.DIALOG_TRACK_INFO_ID);
    }
}
