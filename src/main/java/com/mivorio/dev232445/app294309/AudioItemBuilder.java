/*
 * Mutable set of AudioItem fields: start empty or copy an existing item, change fields, then build
 * a new AudioItem that callers put in place of the old one.
 */
package com.mivorio.dev232445.app294309;

public final class AudioItemBuilder {

    String id;
    String url;
    String title;
    StreamSource type;
    String artist;
    String album;
    String artwork;
    int duration;
    String description;
    String date;

    public AudioItemBuilder() {
        super();

        // Defaults are empty strings, a URI source and zero duration, so a fresh build carries no
        // null text fields.
        id = "";
        url = "";
        title = "";
        type = StreamSource.URI;
        artist = "";
        album = "";
        artwork = "";
        duration = 0;
        description = "";
        date = "";
    }

    public AudioItemBuilder(final AudioItem item) {
        super();

        id = item.id;
        url = item.url;
        title = item.title;
        type = item.type;
        artist = item.artist;
        album = item.album;
        artwork = item.artwork;
        duration = item.duration;
        description = item.description;
        date = item.date;
    }

    public AudioItem build() {
        return new AudioItem(this, (byte) 0);
    }
}
