/*
 * Copies four strings out of a MetadataBuilder at construction, so later changes to the builder do
 * not affect an existing instance; the builder's date field becomes the year.
 */
package com.mivorio.dev232445.app294309;

/**
 * The tags of one track as MetadataBuilder collected them; a missing tag is "", never null.
 * empty() is the shared instance that the metadata tasks give when nothing could be read.
 */
public final class TrackInfo {

    /**
     * Built once from a fresh builder, so its tags are whatever a new MetadataBuilder starts with.
     */
    private static final TrackInfo EMPTY = new MetadataBuilder().build();

    private final String artist;
    private final String album;
    private final String year;
    private final String genre;

    TrackInfo(final MetadataBuilder builder) {
        artist = builder.artist;
        album = builder.album;
        year = builder.date;
        genre = builder.genre;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** The year (date) tag as the file holds it. */
    public String getYear() {
        return year;
    }

    public String getGenre() {
        return genre;
    }
}
