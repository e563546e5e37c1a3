/*
 * Receives the results of a Shoutcast metadata download for one item and writes them into the
 * owner's track info fields. Both header callbacks clear the owner's running task and pending
 * item, close a dialog, fill the title and metadata text, and then open the info dialog. Parse and
 * HTML errors only store the source on the owner.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

final class ShoutcastDownloadCallback implements DownloadListeners.DownloadCallback {
  final Audio455858 owner;
  final AudioItem item;

  ShoutcastDownloadCallback(Audio455858 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo result) {
	  owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String source, int error) {
    switch(error){
    // Only ERROR_PARSE and ERROR_HTML record the source as the owner's last error HTML; all other
    // codes are ignored.
    case DownloadListeners.ERROR_PARSE:
    case DownloadListeners.ERROR_HTML:
      owner.lastErrorHtml = source;
      break;
    }
  }

  @Override
  public final void gotIcyHeaderInfo(int bitrate, String name, String description, String genre) {
    String newline = System.getProperty("line.separator");
    owner.runningTask = null;
    owner.pendingItem = null;
    owner.removeDialog(3);
    // For title "Radio" and name "Live", the result is "Radio", two line separators, then "Live";
    // a null or empty name leaves just the item title.
    owner.trackInfoTitle = (name != null && name.length() > 0) ? item.title + newline + newline + name : item.title;
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    // Bitrate, description and genre each go through their own format string, separated by the
    // platform line separator.
    owner.trackInfoShoutcast = owner.getString(R.string.metadata_noprogress_bitrate, bitrate) + newline
        + owner.getString(R.string.metadata_noprogress_description, description) + newline
        + owner.getString(R.string.metadata_noprogress_genre, genre);
    owner.trackInfoDescription = "";
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  @Override
  public final void gotNoIcyHeaderInfo() {
    owner.runningTask = null;
    owner.pendingItem = null;
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    // Without ICY headers, a single fixed message replaces the Shoutcast text.
    owner.trackInfoShoutcast = owner.getString(R.string.metadata_noprogress_no_info);
    owner.trackInfoDescription = "";
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
