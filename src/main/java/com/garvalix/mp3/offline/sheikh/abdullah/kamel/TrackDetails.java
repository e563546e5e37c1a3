package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. No field is null: a missing tag is "".
 */
class TrackDetails
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackDetails(MediaMetadataRetriever retriever)
    {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
