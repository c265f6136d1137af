package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The url is an asset path (relative to the playlist folder) or a full
 * URL.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlayerType playerType;

    public AudioItem(String title, String url, String description, PlayerType playerType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.playerType = playerType;
    }

    /**
     * An item with no url, so it matches no track of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, PlayerType.AUDIO);
    }

    /**
     * An asset path has no scheme.
     */
    public boolean isAsset() {
        return (url != null) && !url.contains("://");
    }

    /**
     * Only files on a web server can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A stream's address is part of what is shown and shared about it.
     */
    public boolean showsUrl() {
        // Needs playerType. An item read from a parcel that carried no type has none.
        return playerType.isStream();
    }

    /**
     * Two items are the same track when their urls agree once normalized, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null item or url never matches, not even another null. Case is ignored over the whole
        // URL, path included.
        return (a != null) && (b != null) && (a.url != null) && (b.url != null)
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Drops surrounding white space and trailing slashes, so "http://host/a/" and
     * " http://host/a" compare the same.
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Exact comparison of every field. isSameTrack is the looser, url-only test. Keep hashCode
        // over the same fields.
        return Objects.equals(title, other.title)
                && Objects.equals(url, other.url)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && (playerType == other.playerType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, url, description, album, artist, year, playerType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor below.
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels by name and goes back through valueOf. A null type stays null.
        dest.writeString(playerType != null ? playerType.name() : null);
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String type = in.readString();
        playerType = type != null ? PlayerType.valueOf(type) : null;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
