/*
 * Describes one playable track by its source and uri plus display fields, and carries it between
 * components as a Parcelable. Two items are the same track when source and uri match, whatever
 * their titles.
 */
package com.alrebex.songandlyrics.bestapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from.
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One instance is shared by every caller of empty(), and its display fields are mutable.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, "", "", "");

    public final Source source;
    public final String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; otherwise a must be non-null, and
        // isSameTrack rejects a null b.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isRemote() {
        // LIVE counts as remote as well as REMOTE, so only assets are local.
        return source != Source.ASSET;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote item can be shared by its uri; an asset has no address outside the app.
     */
    public boolean isShareable() {
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // Uris are compared null-safely, so two items of the same source that both lack a uri are
        // the same track.
        return other != null && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; valueOf throws
        // IllegalArgumentException for a source name not in the enum.
        source = Source.valueOf(in.readString());
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source must be non-null here, since its name is written; the other fields may be null.
        dest.writeString(source.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
