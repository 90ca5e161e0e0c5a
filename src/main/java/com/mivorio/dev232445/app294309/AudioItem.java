/*
 * An immutable, parcelable track record shared by playlists, the service and the screens. Its
 * fields are copied from AudioItemBuilder or read back from a Parcel in the exact order
 * writeToParcel writes them. The classifying methods look only at the type and the url's prefix,
 * and two items are the same track when both id and url match.
 */
package com.mivorio.dev232445.app294309;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: where it is (uri), what it is (title, description, date, duration
 * in seconds, artist, album, artwork) and its track type. Built by AudioItemBuilder; never null
 * fields.
 */
public final class AudioItem implements Parcelable {

    public static final Parcelable.Creator<AudioItem> CREATOR = new AudioItemCreator();

    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    final String id;
    final String url;
    final String title;
    final StreamSource type;
    final String artist;
    final String album;
    final String artwork;
    final int duration;
    final String description;
    final String date;

    /**
     * The byte parameter only tells this constructor apart; its value is not read.
     */
    AudioItem(final AudioItemBuilder builder, final byte unused) {
        id = builder.id;
        url = builder.url;
        title = builder.title;
        type = builder.type;
        artist = builder.artist;
        album = builder.album;
        artwork = builder.artwork;
        duration = builder.duration;
        description = builder.description;
        date = builder.date;
    }

    /**
     * Reads the fields in writeToParcel's order; changing one side without the other shifts every
     * later field.
     */
    AudioItem(final Parcel parcel, final byte unused) {
        id = parcel.readString();
        url = parcel.readString();
        title = parcel.readString();
        // The type travels as its enum name; valueOf throws IllegalArgumentException for a name
        // StreamSource does not have.
        type = StreamSource.valueOf(parcel.readString());
        artist = parcel.readString();
        album = parcel.readString();
        artwork = parcel.readString();
        duration = parcel.readInt();
        description = parcel.readString();
        date = parcel.readString();
    }

    /**
     * The item that stands for no track: empty fields, matching no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public String getId() {
        return id;
    }

    public String getUri() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The publication date as the feed or array wrote it (DateParser reads it); "" when unknown.
     */
    public String getDate() {
        return date;
    }

    /**
     * Length in seconds; 0 when unknown.
     */
    public int getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public StreamSource getTrackType() {
        return type;
    }

    /**
     * A bundled file under the app's assets.
     */
    public boolean isAsset() {
        return type == StreamSource.ASSET;
    }

    /**
     * A file on this device, named by a file: URI or an absolute path.
     */
    public boolean isLocalFile() {
        return !isAsset() && (url.startsWith("file:") || url.startsWith("/"));
    }

    /**
     * Fetched over the network (http or https): remote files, playlists and live streams alike.
     */
    public boolean isDownloadable() {
        return !isAsset() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The same track: same id and same uri.
     */
    public boolean isSameAs(final AudioItem other) {
        // Title and the other fields are ignored: two items with equal id and url match even when
        // their titles differ.
        return other != null && id.equals(other.id) && url.equals(other.url);
    }

    /**
     * Whether both are the same track; false when either is null.
     */
    public static boolean isSameItem(final AudioItem item, final AudioItem other) {
        // A null first item gives false here; a null second is handled by isSameAs.
        return item != null && item.isSameAs(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(artwork);
        dest.writeInt(duration);
        dest.writeString(description);
        dest.writeString(date);
    }
}
