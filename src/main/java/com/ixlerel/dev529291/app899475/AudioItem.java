/*
 * Describes one track and answers where it comes from by looking at the url prefix. Whether two
 * items are the same track is decided by isSameAs, which compares only url, title and type. The
 * parcel layout is fixed by writeToParcel and CREATOR, which must list the fields in the same
 * order.
 */
package com.ixlerel.dev529291.app899475;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its url (an asset path, a file path or an http(s) URL), its texts and
 * its type. Parcelable, so it travels in bundles and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, under the names the track-type arrays use.
     */
    public enum Type {
        AUDIO("audio"),
        STREAM("stream");

        public final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for an array entry; anything but "stream" is a plain audio file. */
        public static Type fromName(String name) {
            // equalsIgnoreCase matches stream in any case, and a null name gives AUDIO.
            return STREAM.typeName.equalsIgnoreCase(name) ? STREAM : AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String url;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a path inside the app's assets: neither a URL nor a file path. */
    public boolean isAsset() {
        return url != null && !isRemote() && !url.startsWith("/") && !url.startsWith("file:");
    }

    /** Only a URL means something to whoever the link is shared with. */
    public boolean isLinkShareable() {
        return isRemote();
    }

    /** The same track: same url, title and type. */
    public boolean isSameAs(AudioItem other) {
        // Album, artist, year and description are ignored, so two items that differ only there
        // count as the same track.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is url, title, album, artist, year, description and the type's enum
        // name, and CREATOR reads them back in exactly this order.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Description and type are filled in after the constructor, from their places later in
            // the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
