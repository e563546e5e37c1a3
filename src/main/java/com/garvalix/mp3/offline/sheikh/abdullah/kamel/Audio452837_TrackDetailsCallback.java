package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Shows the track info dialog once details arrive, with blank fields when none came.
 */
final class Audio452837_TrackDetailsCallback implements TrackInfoCallback {
	final AudioItem val$item;
	final Audio452837 this$0;

	Audio452837_TrackDetailsCallback(Audio452837 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackdetails)
	{
		// The dialog with id 3 is dismissed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		if(trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else
		{
			// Empty strings rather than null keep later display code from seeing null fields.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
