package com.lantavel.shakira;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or live stream of a playlist. The url is a path under the app's assets, or an http(s) address.
 */
public class AudioItem implements Parcelable
{
    /** What an entry of an album's track types array names. */
    public enum Type
    {
        /** An audio file, in the assets or remote. */
        AUDIO,
        /** A live stream: it has no end and no length. */
        LIVE_STREAM,
        /** A remote playlist file (M3U or PLS) that the playlist manager expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream()
        { return this == LIVE_STREAM; }

        /** The type an entry of a track types array names: "stream", "playlist", anything else is audio. */
        static Type parse(String name)
        {
            if ("stream".equalsIgnoreCase(name)) { return LIVE_STREAM; }
            if ("playlist".equalsIgnoreCase(name)) { return PLAYLIST; }
            return AUDIO;
        }
    }

    public final String title;
    public final String description;
    public final String url;
    public final Type type;
    /** The track's tags, when known. */
    public String artist = "";
    public String album = "";
    public String year = "";


    public AudioItem(String title, String description, String url, Type type)
    {
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        this.url = (url != null) ? url : "";
        this.type = (type != null) ? type : Type.AUDIO;
    }


    /** The item that stands for no track. */
    public static AudioItem empty()
    { return new AudioItem("", "", "", Type.AUDIO); }


    /** Whether both name the same track: the same address and title. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        if (a == null || b == null) { return a == b; }
        return a.url.equals(b.url) && a.title.equals(b.title);
    }


    public boolean isRemote()
    { return url.startsWith("http://") || url.startsWith("https://"); }


    /** Whether the track can be downloaded into the cache: a remote file. */
    public boolean isDownloadable()
    { return isRemote(); }


    public boolean isAsset()
    { return !url.isEmpty() && !url.contains("://") && !url.startsWith("/"); }


    @Override
    public int describeContents()
    { return 0; }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(type.name());
    }


    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        { return new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString())); }

        @Override
        public AudioItem[] newArray(int size)
        { return new AudioItem[size]; }
    };
}
