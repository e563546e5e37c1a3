/*
 * Receives the results of a stream-information request for one track and fills the owner's
 * track-info fields from them. Both header callbacks clear the pending request, remove dialog 3,
 * reset scrolling and open dialog 2. onShoutcastInfo passes the work to owner.showTrackInfo.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452827_ShoutcastDownloadCallback implements DownloadListeners.DownloadCallback {
	final Audio452827 owner;
	final AudioItem track;

	Audio452827_ShoutcastDownloadCallback(Audio452827 owner, AudioItem track) {
		this.owner = owner;
		this.track = track; 
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.track, info);
	}

	/**
	 * Only ERROR_PARSE and ERROR_HTML store the source url in lastHtml; every other code is ignored.
	 */
	@Override
	public final void onError(String source, int error){
		if ((error == DownloadListeners.ERROR_PARSE) || (error == DownloadListeners.ERROR_HTML)) 
			this.owner.lastHtml = source;
		return;
	}

	@Override
	public final void gotIcyHeaderInfo(int bitrate, String name, String description, String genre) {
		String newline = System.getProperty("line.separator");
		// Clearing infoTask and pendingInfoItem marks the request as finished on the owner.
		this.owner.infoTask = null;
		this.owner.pendingInfoItem = null;
		this.owner.removeDialog(3);
		// Example: title "Radio" and name "Live" give "Radio", a blank line, then "Live"; a null
		// or empty name shows the title alone.
		this.owner.trackInfoTitle = (name != null && name.length() > 0) ? this.track.title + newline + newline + name : this.track.title;
		// The chained assignment sets all three fields to "", so no values from an earlier track
		// remain.
		this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = this.owner.getString(R.string.metadata_noprogress_bitrate, bitrate) + newline
				+ this.owner.getString(R.string.metadata_noprogress_description, description) + newline
				+ this.owner.getString(R.string.metadata_noprogress_genre, genre);
		this.owner.trackInfoDescription = "";
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	@Override
	public final void gotNoIcyHeaderInfo() {
		this.owner.infoTask = null;
		this.owner.pendingInfoItem = null;
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.track.title;
		this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = this.owner.getString(R.string.metadata_noprogress_no_info);
		this.owner.trackInfoDescription = "";
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
