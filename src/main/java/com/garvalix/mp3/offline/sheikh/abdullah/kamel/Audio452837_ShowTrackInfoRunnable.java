/*
 * Shows dialog 2 for one item with only its title and description. It first clears the owner's
 * pending lookup state and leaves artist, album, year and stream info empty.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452837_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio452837 owner;

	Audio452837_ShowTrackInfoRunnable(Audio452837 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same steps as the track info callback, with no details.
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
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
