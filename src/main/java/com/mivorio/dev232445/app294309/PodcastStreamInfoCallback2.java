/*
 * Fills the track info fields from a stream info result for one item and shows dialog 2 after
 * removing dialog 3 and clearing trackInfoTask. Artist, album and year are always emptied, and the
 * description comes from the item.
 */
package com.mivorio.dev232445.app294309;

final class PodcastStreamInfoCallback2
implements StreamInfoCallback {
    final Podcast6532 podcast;
    final AudioItem item;

    PodcastStreamInfoCallback2(Podcast6532 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // A null result or the StreamInfo.empty() object falls to the else branch: plain title and
        // empty stream text.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder stringBuilder = new StringBuilder();
            if (streamInfo.getSongTitle().length() > 0) {
                // A non-empty song title goes after the item title with two line separators, e.g.
                // "Morning Show", a blank line, then "Track A".
                this.podcast.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                this.podcast.trackInfoTitle = this.item.getTitle();
            }
            // A status of 0 reads offline and any other value reads online. Each following stat
            // starts on a new line, e.g. "Current Listeners: 12 (9 unique)".
            stringBuilder.append(streamInfo.getStatus() == 0 ? "Status: offline" : "Status: online");
            stringBuilder.append(lineSeparator).append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamInfo.getBitrate());
            this.podcast.trackInfoShoutcast = stringBuilder.toString();
        } else {
            this.podcast.trackInfoTitle = this.item.getTitle();
            this.podcast.trackInfoShoutcast = "";
        }
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
}
