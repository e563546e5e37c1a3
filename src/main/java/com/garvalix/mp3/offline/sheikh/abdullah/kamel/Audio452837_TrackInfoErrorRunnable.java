/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.widget.Toast;

final class Audio452837_TrackInfoErrorRunnable implements Runnable {
	final Audio452837 owner;

	Audio452837_TrackInfoErrorRunnable(Audio452837 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
