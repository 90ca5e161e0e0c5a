/*
 * Callback that finishes a stream-info request for one item by closing dialog 3, filling the
 * track-info fields and showing dialog 2. Usable stream info appends the current song title to the
 * item title and builds a multi-line status block. Otherwise only the item title is used. Artist,
 * album and year are always empty.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback6 implements StreamInfoCallback {
    final AudioItem item;
    final Podcast6537 podcast;

    StreamInfoCallback6(Podcast6537 podcast6537, AudioItem audioItem) {
        this.podcast = podcast6537;
        this.item = audioItem;
    }

    public final void onStreamInfo(StreamInfo streamInfo) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // Both null and the shared empty instance count as no info; the empty one is compared by
        // identity.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.podcast.trackInfoTitle = this.item.getTitle();
            this.podcast.trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            // A non-empty song title follows a blank line, giving item title, empty line, song
            // title.
            if (streamInfo.getSongTitle().length() > 0) {
                this.podcast.trackInfoTitle = this.item.getTitle() + nl + nl + streamInfo.getSongTitle();
            } else {
                this.podcast.trackInfoTitle = this.item.getTitle();
            }
            // Any non-zero status reads as online. Lines use the platform separator, for example
            // "Status: online", "Current Listeners: 12 (9 unique)", then peak, max and bitrate.
            this.podcast.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline") + nl + "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" + nl + "Peak Listeners: " + streamInfo.getPeakListeners() + nl + "Max Listeners: " + streamInfo.getMaxListeners() + nl + "Bitrate: " + streamInfo.getBitrate();
        }
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
