package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Shows track info with only the item's title and description, all other fields blank.
 */
final class Audio452837_ShowTrackInfoRunnable implements Runnable {
	final AudioItem val$item;
	final Audio452837 this$0;

	Audio452837_ShowTrackInfoRunnable(Audio452837 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same steps as the track info callback but with no details, in a slightly different
		// order.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
