/*
 * Fills the owner's track-info fields from the details returned for one item and then swaps dialog
 * 3 for dialog 2. The title and description always come from the item itself.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452837_TrackDetailsCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio452837 owner;

	Audio452837_TrackDetailsCallback(Audio452837 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		owner.removeDialog(3);
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Null details leave artist, album and year as empty strings rather than null.
		if(details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
