/*
 * StreamInfoCallback that turns a stream's status into the podcast's track-info fields and shows
 * dialog 2. A null or empty StreamInfo yields the item title and a blank stream block. Otherwise a
 * non-empty song title is added below the item title after a blank line, and a multi-line status
 * block is built. In every case the description comes from the item and the pending task and item
 * are cleared.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback2 implements StreamInfoCallback {
    final Podcast6523 podcast;
    final AudioItem item;

    StreamInfoCallback2(Podcast6523 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        StreamInfoCallback2.this.podcast.removeDialog(3);
        StreamInfoCallback2.this.podcast.trackInfoTask = null;
        // StreamInfo.empty() is compared with ==, so only that exact instance counts as empty.
        if (streaminfo == null || streaminfo == StreamInfo.empty()) {
            StreamInfoCallback2.this.podcast.trackInfoTitle = StreamInfoCallback2.this.item.getTitle();
            StreamInfoCallback2.this.podcast.trackInfoShoutcast = "";
        } else {
            String s = System.getProperty("line.separator");
            // An empty song title leaves just the item title, with no trailing blank lines.
            if (streaminfo.getSongTitle().length() > 0)
                StreamInfoCallback2.this.podcast.trackInfoTitle = (new StringBuilder(String.valueOf(StreamInfoCallback2.this.item.getTitle()))).append(s).append(s).append(streaminfo.getSongTitle()).toString();
            else
                StreamInfoCallback2.this.podcast.trackInfoTitle = StreamInfoCallback2.this.item.getTitle();
            // Example: status 1, 12 current, 10 unique, 30 peak, 100 max and bitrate 128 give the
            // lines "Status: online", "Current Listeners: 12 (10 unique)", "Peak Listeners: 30",
            // "Max Listeners: 100" and "Bitrate: 128". Any nonzero status counts as online.
            StreamInfoCallback2.this.podcast.trackInfoShoutcast = (new StringBuilder(String.valueOf(streaminfo.getStatus() != 0 ? "Status: online" : "Status: offline"))).append(s).append("Current Listeners: ").append(streaminfo.getCurrentListeners()).append(" (").append(streaminfo.getUniqueListeners()).append(" unique)").append(s).append("Peak Listeners: ").append(streaminfo.getPeakListeners()).append(s).append("Max Listeners: ").append(streaminfo.getMaxListeners()).append(s).append("Bitrate: ").append(streaminfo.getBitrate()).toString();
        }
        // Artist, album and year are always blank for streams, replacing any values left from an
        // earlier item.
        StreamInfoCallback2.this.podcast.trackInfoArtist = "";
        StreamInfoCallback2.this.podcast.trackInfoAlbum = "";
        StreamInfoCallback2.this.podcast.trackInfoYear = "";
        StreamInfoCallback2.this.podcast.trackInfoDescription = StreamInfoCallback2.this.item.getDescription();
        StreamInfoCallback2.this.podcast.trackInfoScrollY = 0;
        StreamInfoCallback2.this.podcast.showingTrackInfo = true;
        StreamInfoCallback2.this.podcast.pendingTrackInfoItem = null;
        StreamInfoCallback2.this.podcast.showDialog(2);
    }
}
