package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Download callback for one item; passes stream info back to the activity.
 */
final class Audio452837_ShoutcastDownloadCallback implements DownloadListeners.DownloadCallback {
	final AudioItem val$item;
	final Audio452837 this$0;

	Audio452837_ShoutcastDownloadCallback(Audio452837 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// For codes -3 and -1 the message text is kept in lastBadHtml; other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	@Override
	public final void gotIcyHeaderInfo(int bitrate, String name, String description, String genre)
	{
		String newline = System.getProperty("line.separator");
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.removeDialog(3);
		this$0.trackInfoTitle = (name != null && name.length() > 0) ? val$item.title + newline + newline + name : val$item.title;
		this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = this$0.getString(R.string.metadata_noprogress_bitrate, bitrate) + newline
				+ this$0.getString(R.string.metadata_noprogress_description, description) + newline
				+ this$0.getString(R.string.metadata_noprogress_genre, genre);
		this$0.trackInfoDescription = "";
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	@Override
	public final void gotNoIcyHeaderInfo()
	{
		this$0.trackInfoLoader = null;
		this$0.pendingTrackItem = null;
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = this$0.getString(R.string.metadata_noprogress_no_info);
		this$0.trackInfoDescription = "";
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
