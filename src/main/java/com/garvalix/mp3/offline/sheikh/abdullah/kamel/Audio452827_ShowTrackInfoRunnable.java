/*
 * Shows the track info dialog from the track's own title and description only: it removes dialog
 * 3, clears the pending request, blanks the artist, album, year and stream fields, resets
 * scrolling and opens dialog 2.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452827_ShowTrackInfoRunnable implements Runnable {
	final Audio452827 owner;
	final AudioItem track;

	Audio452827_ShowTrackInfoRunnable(Audio452827 owner, AudioItem track) {
		this.owner = owner;
		this.track = track; 
	}

	/**
	 * Fills the dialog only from the track itself, leaving every other field empty.
	 */
	@Override
	public final void run(){
		this.owner.removeDialog(3);
		this.owner.infoTask = null; this.owner.pendingInfoItem = null;
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
