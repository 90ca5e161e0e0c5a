/*
 * Immutable value holding the numbers read from a stream host's stats page. The constructor is
 * package-private, so instances are built only within this package, and every field is fixed once
 * constructed.
 */
package com.mivorio.dev232445.app294309;

/**
 * What a live stream's host reports about the stream on its SHOUTCAST-style stats page (7.html):
 * listeners, status (0 when the stream is offline), bitrate in kbit/s and the song on air.
 * empty() is the shared instance meaning "no stream info".
 */
public final class StreamInfo {

    /**
     * Its status is 0, the same value an offline stream reports, so code that checks only the
     * status cannot tell "no info" from "offline".
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Argument order is current, status, peak, max, unique, bitrate, then title; all but the title
     * are ints, so swapped arguments still compile.
     */
    StreamInfo(final int currentListeners, final int status, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate,
            final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStatus() {
        return status;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    /** The song on air; "" when the host names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
