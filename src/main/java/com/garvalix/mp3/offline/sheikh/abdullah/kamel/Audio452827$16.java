package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class Audio452827$16 implements DownloadListeners.DownloadCallback {
	final Audio452827 owner;
	final AudioItem track;

	Audio452827$16(Audio452827 audio452827, AudioItem paramTrackItem) {
		this.owner = audio452827;
		this.track = paramTrackItem; 
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.track, info);
	}

	/**
	 * Only result codes -3 and -1 store the result text in lastHtml; every other code is ignored.
	 */
	@Override
	public final void onResult(String result, int resultCode){
		if ((resultCode == -3) || (resultCode == -1)) 
			this.owner.lastHtml = result;
		return;
	}
}
