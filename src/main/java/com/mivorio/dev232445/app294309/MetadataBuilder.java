package com.mivorio.dev232445.app294309;

/**
 * Every field starts as "", and each setter turns null into "", so build() never passes a null
 * field.
 */
public final class MetadataBuilder {
	String title = "";
	String artist = "";
	String album = "";
	String date = "";
	String duration = "";
	String genre = "";

	public MetadataBuilder() {
	}

	/**
	 * Hands this builder to TrackInfo.
	 */
	public final TrackInfo build() {
		return new TrackInfo(this);
	}

	/** Use empty string for "not set". */
	public final MetadataBuilder setTitle(String title) {
		this.title = (title == null) ? "" : title;
		return this;
	}

	/** Use empty string for "not set". */
	public final MetadataBuilder setArtist(String artist) {
		this.artist = (artist == null) ? "" : artist;
		return this;
	}

	/** Use empty string for "not set". */
	public final MetadataBuilder setAlbum(String album) {
		this.album = (album == null) ? "" : album;
		return this;
	}

	/** Use empty string for "not set". */
	public final MetadataBuilder setDate(String date) {
		this.date = (date == null) ? "" : date;
		return this;
	}

	/** Use empty string for "not set". */
	public final MetadataBuilder setDuration(String duration) {
		this.duration = (duration == null) ? "" : duration;
		return this;
	}

	/** Use empty string for "not set". */
	public final MetadataBuilder setGenre(String genre) {
		this.genre = (genre == null) ? "" : genre;
		return this;
	}
}
