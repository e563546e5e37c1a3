/*
 * Checks the track info of Audio452837 against tags that Robolectric's shadow retriever returns
 * for registered data sources: two bundled tracks read through asset file descriptors and one
 * remote file read by URL. Each expected string is the info fields joined by "|", with "-" for an
 * empty field.
 */
package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio452837: two bundled recitations and a remote file, built from its arrays. */
public class Audio452837Test extends AudioScreenJobsTest
{
    @Override
    Class<? extends AndromoActivity> type()
    {
        return Audio452837.class;
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrackAndOfTheRemoteFile() throws Exception
    {
        // A FileDescriptor has no equality, so each descriptor source is keyed as "asset at" plus
        // its offset; the descriptor the screen opens then maps to the same key as the source
        // registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio452837/track1.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Sheikh Abdullah Kamel");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8733/audio/remote1.ogg", METADATA_KEY_ALBUM, "Recitations III");
        open();
        assertEquals("Recitation five|Sheikh Abdullah Kamel|-|2021|-|First recitation of the third collection|", trackInfo(0));
        // no tags can be read from the second track: its title and description only
        assertEquals("Recitation six|-|-|-|-|Second recitation of the third collection|", trackInfo(1));
        // Only the album tag is registered for the remote URL, so its title and description come
        // from the playlist.
        assertEquals("Remote recitation|-|Recitations III|-|-|A recitation played from the content server|", trackInfo(2));
    }
}
