/*
 * Stream-statistics callback for Podcast6529 that builds a multi-line status text from the
 * received StreamInfo, sets the track-info fields from the item and shows dialog 2. A null or
 * empty info leaves the status text blank.
 */
package com.mivorio.dev232445.app294309;

final class PodcastStatsCallback implements StreamInfoCallback {
    final Podcast6529 podcast;
    final AudioItem item;

    PodcastStatsCallback(Podcast6529 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override public void onStreamInfo(StreamInfo info) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // The != test compares references with whatever StreamInfo.empty() returns.
        if (info != null && info != StreamInfo.empty()) {
            String NL = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            // Any nonzero status reads as online and zero as offline; each line ends with the
            // platform line separator except the final bitrate line.
            sb.append(info.getStatus() != 0 ? "Status: online" : "Status: offline").append(NL);
            sb.append("Current Listeners: ").append(info.getCurrentListeners())
                    .append(" (").append(info.getUniqueListeners()).append(" unique)").append(NL);
            sb.append("Peak Listeners: ").append(info.getPeakListeners()).append(NL);
            sb.append("Max Listeners: ").append(info.getMaxListeners()).append(NL);
            sb.append("Bitrate: ").append(info.getBitrate());
            podcast.trackInfoShoutcast = sb.toString();
            // A non-empty song title is appended after a blank line; for example, title A and song
            // B give A, an empty line, then B.
            if (info.getSongTitle().length() > 0) {
                podcast.trackInfoTitle = item.getTitle() + NL + NL + info.getSongTitle();
            } else {
                podcast.trackInfoTitle = item.getTitle();
            }
        } else {
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoTitle = item.getTitle();
        }
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // This callback clears pendingTrackInfoItem, whereas the Podcast6528 listeners clear
        // gettingTrackInfoItem.
        podcast.pendingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
