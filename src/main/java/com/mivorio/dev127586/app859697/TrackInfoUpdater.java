/*
 * Runnable that clears the owner's pending lookup and item, fills the track info fields from the
 * item alone with artist, album, year and shoutcast blanked, then removes dialog 3 and shows
 * dialog 2, scrolled to the top.
 */
package com.mivorio.dev127586.app859697;

final class TrackInfoUpdater implements Runnable {
	private final Radio243952 owner;
	private final AudioItem item;
	
	TrackInfoUpdater(Radio243952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		owner.infoTask = null; 
		owner.pendingItem = null;

					owner.trackInfoTitle = item.title;
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
	
}
