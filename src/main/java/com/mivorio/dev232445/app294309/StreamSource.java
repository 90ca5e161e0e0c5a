/*
 * Maps the names in the track type arrays to constants. fromTrackType compares the given name
 * case-insensitively with each constant's name in declaration order and returns the first match,
 * so "Stream" and "STREAM" both give STREAM.
 */
package com.mivorio.dev232445.app294309;

/**
 * The track type of an AudioItem, named in the PodcastNNNN_track_types arrays: a bundled asset,
 * a remote file (URI), an expandable playlist entry or a live stream.
 */
public enum StreamSource {
    ASSET("asset"), URI("remote"), PLAYLIST("playlist"), STREAM("stream");

    private final String trackType;

    StreamSource(final String trackType) {
        this.trackType = trackType;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * The type that an array entry names; null for a name that is none of them.
     */
    public static StreamSource fromTrackType(final String trackType) {
        for (StreamSource source : values()) {
            if (source.trackType.equalsIgnoreCase(trackType)) {
                return source;
            }
        }
        // Callers must handle null, for example for a misspelled entry; a null argument also ends
        // here, because equalsIgnoreCase returns false for null.
        return null;
    }
}
