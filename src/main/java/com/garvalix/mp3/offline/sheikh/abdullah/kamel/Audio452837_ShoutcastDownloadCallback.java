/*
 * Receives the results of a stream-info download for one AudioItem and writes them into the owning
 * activity's track-info fields. On either header outcome it clears the pending lookup, removes
 * dialog 3 and shows dialog 2. Errors only record the source for the two parse-type codes.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452837_ShoutcastDownloadCallback implements DownloadListeners.DownloadCallback {
	final AudioItem item;
	final Audio452837 owner;

	Audio452837_ShoutcastDownloadCallback(Audio452837 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String source, int error)
	{
		// For ERROR_PARSE and ERROR_HTML the source URL is kept in lastBadHtml; other codes are ignored.
		if(error == DownloadListeners.ERROR_PARSE || error == DownloadListeners.ERROR_HTML)
			owner.lastBadHtml = source;
	}

	@Override
	public final void gotIcyHeaderInfo(int bitrate, String name, String description, String genre)
	{
		// Platform line separator used to split the title and info lines.
		String newline = System.getProperty("line.separator");
		// Clearing the loader and pending item first marks the lookup as finished before dialog 2
		// is shown.
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.removeDialog(3);
		// An empty or null station name leaves just the title; otherwise title "A" and name "B"
		// become "A", a blank line, then "B".
		owner.trackInfoTitle = (name != null && name.length() > 0) ? item.title + newline + newline + name : item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		// Three lines built from format resources: bitrate, description and genre.
		owner.trackInfoShoutcast = owner.getString(R.string.metadata_noprogress_bitrate, bitrate) + newline
				+ owner.getString(R.string.metadata_noprogress_description, description) + newline
				+ owner.getString(R.string.metadata_noprogress_genre, genre);
		owner.trackInfoDescription = "";
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	@Override
	public final void gotNoIcyHeaderInfo()
	{
		owner.trackInfoLoader = null;
		owner.pendingTrackItem = null;
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		// With no header info, a single fixed message takes the place of the three lines.
		owner.trackInfoShoutcast = owner.getString(R.string.metadata_noprogress_no_info);
		owner.trackInfoDescription = "";
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
