package com.mivorio.dev127586.app859697;

/**
 * Fills the track info fields from a lookup result. A null result blanks artist, album and year,
 * while the title and description always come from the item.
 */
final class TrackInfoListener implements TrackInfoCallback {
	private final Radio243952 owner;
	private final AudioItem item;

	TrackInfoListener(Radio243952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dismiss the preparing dialog.
		owner.removeDialog(3);
		
		Radio243952.resetTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;

		if (null != result) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
			owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Radio243952.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		
	    Radio243952.dismissTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
