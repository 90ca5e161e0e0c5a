/*
 * Receives stream info for an item, fills Podcast6522's info fields from it, and shows dialog 2,
 * after first removing dialog 3 and clearing the current task.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoLoadCallback implements StreamInfoCallback {
    final Podcast6522 podcast;
    final AudioItem item;

    StreamInfoLoadCallback(final Podcast6522 value, final AudioItem value2) {
        this.podcast = value;
        this.item = value2;
    }

    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        // Both null and the shared StreamInfo.empty() instance, compared by reference, count as no
        // data and leave only the item title and an empty stream text.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.podcast.infoTitle = this.item.getTitle();
            this.podcast.infoShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title follows two line separators; for example, item title Radio
            // with song Tune gives Radio, a blank line, then Tune.
            if (streamInfo.getSongTitle().length() > 0) {
                this.podcast.infoTitle = this.item.getTitle() + lineSeparator + lineSeparator +
                    streamInfo.getSongTitle();
            } else {
                this.podcast.infoTitle = this.item.getTitle();
            }
            final StringBuilder sb = new StringBuilder();
            // Builds one line each for status, listeners with unique count, peak, max and bitrate,
            // for example "Current Listeners: 12 (9 unique)"; a status of 0 reads offline and any
            // other value reads online.
            this.podcast.infoShoutcast = sb
                .append((streamInfo.getStatus() == 0) ? "Status: offline" : "Status: online")
                .append(lineSeparator)
                .append("Current Listeners: ")
                .append(streamInfo.getCurrentListeners())
                .append(" (")
                .append(streamInfo.getUniqueListeners())
                .append(" unique)")
                .append(lineSeparator)
                .append("Peak Listeners: ")
                .append(streamInfo.getPeakListeners())
                .append(lineSeparator)
                .append("Max Listeners: ")
                .append(streamInfo.getMaxListeners())
                .append(lineSeparator)
                .append("Bitrate: ")
                .append(streamInfo.getBitrate())
                .toString();
        }
        // These fields are overwritten here so values left from a previously shown item do not
        // appear.
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoYear = "";
        this.podcast.infoDescription = this.item.getDescription();
        this.podcast.infoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingItem = null;
        this.podcast.showDialog(2);
    }
}
