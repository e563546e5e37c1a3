package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio452837_TrackInfoErrorRunnable implements Runnable {
	final Audio452837 this$0;

	Audio452837_TrackInfoErrorRunnable(Audio452837 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
