package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Download callback for one item; passes stream info back to the activity.
 */
final class Audio452837$16 implements DownloadListeners.DownloadCallback {
	final AudioItem val$item;
	final Audio452837 this$0;

	Audio452837$16(Audio452837 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
	{
		Audio452837.access$3300(this$0, val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// For codes -3 and -1 the message text is kept in lastBadHtml; other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
