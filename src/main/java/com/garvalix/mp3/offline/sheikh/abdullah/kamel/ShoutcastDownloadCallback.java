package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Sends the Shoutcast info download result to the owner.
 */
final class ShoutcastDownloadCallback implements ShoutcastInfoDownloader.DownloadCallback {
  final Audio455858 owner;
  final AudioItem item;

  ShoutcastDownloadCallback(Audio455858 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
	  owner.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String source, int error) {
    switch(error){
    // Only error codes -3 and -1 record the source as the owner's last error HTML; all other codes
    // are ignored.
    case -3:
    case -1:
      owner.lastErrorHtml = source;
      break;
    }
  }
}
