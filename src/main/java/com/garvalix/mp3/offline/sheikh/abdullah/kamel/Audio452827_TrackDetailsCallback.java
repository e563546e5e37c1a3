package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452827_TrackDetailsCallback implements TrackInfoCallback {
	final Audio452827 owner;
	final AudioItem track;
	
	Audio452827_TrackDetailsCallback(Audio452827 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;		
	}

	/**
	 * The progress dialog (3) is closed before the track info dialog (2) is shown. When no details
	 * arrive, artist, album and year are set to empty strings so values from an earlier track are
	 * not shown.
	 */
	@Override
	public final void onTrackInfo(TrackDetails trackDetails)
	{
		this.owner.removeDialog(3);
		this.owner.infoTask = null; this.owner.pendingInfoItem = null;
		this.owner.trackInfoTitle = this.track.title;
		if (null != trackDetails) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.track.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
