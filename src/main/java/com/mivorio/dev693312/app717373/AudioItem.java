/*
 * Describes one playlist track and how to reach it. The is-methods classify it by URI text alone,
 * and AudioService uses them to choose between asset, downloaded file, stream and local path. It
 * passes between components as a Parcelable, written as one string array in a fixed order.
 */
package com.mivorio.dev693312.app717373;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a name in the playlist folder), a local file, or a
 * remote file or stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The names used in the Audio234711_track_types array.
     */
    public enum TrackType {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return uri != null && uri.contains("://") && !uri.startsWith("file://");
    }

    boolean isDownloadable() {
        // Only http and https URIs pass, a narrower set than isRemote, which also accepts other
        // schemes.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isAsset() {
        // Text with no colon and no leading slash is an asset, e.g. "intro.mp3"; neither "c:x" nor
        // "/sdcard/a.mp3" is.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    static String normalizeUri(String uri) {
        // Trims, then decodes percent escapes, so " a%20b.mp3" and "a b.mp3" normalize alike; a
        // null uri throws, which isSameTrack guards against.
        return Uri.decode(uri.trim());
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Compares ignoring case, so "Song.MP3" and "song.mp3" are the same track although equals
        // tells them apart.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        // album, artist and year are left out, so items that differ only in those tags are equal.
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Uses only uri, which equals also compares, so equal items always share a hash.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel relies on this order: 0 uri, 1 title, 2 description, 3 album, 4 artist,
        // 5 year, 6 track type name. A null trackType makes name() throw.
        out.writeStringArray(new String[]{uri, title, description, album, artist, year, trackType.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.album = s[3];
            item.artist = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
