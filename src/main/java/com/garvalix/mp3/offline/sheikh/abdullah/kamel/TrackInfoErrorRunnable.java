package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.widget.Toast;

/**
 * Replaces the waiting dialog with a long toast when no track info could be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable{
  final Audio455858 owner;

  TrackInfoErrorRunnable(Audio455858 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {

    // Close the "waiting for track info" progress dialog
	    owner.removeDialog(3);
	    
    // Show error
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
