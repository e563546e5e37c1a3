package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.widget.Toast;

final class Audio452827_TrackInfoErrorRunnable implements Runnable {
	final Audio452827 owner;

	Audio452827_TrackInfoErrorRunnable(Audio452827 owner) {
		this.owner = owner;
	}

	/**
	 * Closes the progress dialog (3) and shows a long toast; the track info dialog is not opened.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	  
}
