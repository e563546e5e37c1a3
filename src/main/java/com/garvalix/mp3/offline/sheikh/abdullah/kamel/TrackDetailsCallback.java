package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Fills in the owner's track info fields and shows the track info dialog once track details
 * arrive.
 */
final class TrackDetailsCallback implements TrackInfoCallback {
  final Audio455858 owner;
  final AudioItem item;

  TrackDetailsCallback(Audio455858 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details) {

    // Close the "waiting for track info" progress dialog
	    owner.removeDialog(3);
	    owner.runningTask = null;
	    owner.pendingItem = null;
	    
    // Show the track details dialog
	    owner.trackInfoTitle = this.item.title;
    // With null details the fields are set to empty strings and not left at earlier values, so an
    // earlier track's info is not shown.
    if(details != null) {
    	// Track details available
	    owner.trackInfoArtist = details.artist;
	    owner.trackInfoAlbum = details.album;
	    owner.trackInfoYear = details.year;
    }
    // Track details unavailable
    else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    // The flag is set before showDialog so the dialog sees it when it is built.
    owner.showingTrackInfo = true;
	owner.showDialog(2);
  }
}
