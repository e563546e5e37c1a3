package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. {@code url} is an asset file name (under the playlist's folder), the URL
 * of a remote file, or the URL of a live stream; it is also the track's cache key.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, named in the *_track_types arrays by the tokens asset, remote and stream.
     */
    public enum TrackType
    {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream");

        final String token;

        TrackType(String token)
        {
            this.token = token;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * The type a *_track_types token names.
         */
        static TrackType fromToken(String token)
        {
            for (TrackType type : values())
            {
                if (type.token.equals(token))
                {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A shared placeholder that is the same as no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * A bundled file, opened from assets under the playlist's folder.
     */
    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return type == TrackType.REMOTE;
    }

    /**
     * True when the url means something outside the app (remote files and streams).
     */
    public boolean hasShareableUri()
    {
        return type != TrackType.ASSET;
    }

    /**
     * The same track: the same url. False for null and for the empty placeholder.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
    }

    /**
     * Null-safe isSameAs: false when either is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), null, null, TrackType.valueOf(in.readString()));
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
