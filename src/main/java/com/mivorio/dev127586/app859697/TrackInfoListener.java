package com.mivorio.dev127586.app859697;

/**
 * Fills the track info fields from a lookup result. A null result blanks artist, album and year;
 * a missing or empty title falls back to the item's own title, and the description always comes
 * from the item.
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
		
		owner.infoTask = null;
		owner.trackInfoTitle = null != result && null != result.title && result.title.length() > 0 ? result.title : item.title;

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
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
	    owner.pendingItem = null;
		owner.showDialog(2);
	}
}
