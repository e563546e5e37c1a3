/*
 * Shows the owner's track info dialog for one item using only its title and description, after
 * clearing the owner's running task and pending item; artist, album, year and Shoutcast text are
 * blanked and the scroll position is reset to the top.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio455858 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio455858 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {

    // Close the "waiting for track info" progress dialog
	    owner.removeDialog(3);
	    owner.runningTask = null;
	    owner.pendingItem = null;
	    
    // Show the track details dialog
	    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);

  }
}
