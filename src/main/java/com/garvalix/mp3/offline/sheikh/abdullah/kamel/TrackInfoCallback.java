package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

/**
 * Receives the tags that an {@link AssetMetadataTask} or a {@link FileMetadataTask} read, once,
 * on the main thread.
 */
interface TrackInfoCallback
{
    /**
     * @param details the track's tags, or null when the track could not be read
     */
    void onTrackInfo(TrackDetails details);
}
