/*
 * Stream-statistics callback for Podcast6528. It removes dialog 3 and turns a received StreamInfo
 * into status text covering online state, listeners, peak, max and bitrate. It then fills title
 * and description from the item, blanks artist, album and year, and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class PodcastStatsListener implements StreamInfoCallback {
    final Podcast6528 podcast;
    final AudioItem item;

    PodcastStatsListener(Podcast6528 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override public void onStreamInfo(StreamInfo info) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // A null info, or the instance returned by StreamInfo.empty(), yields blank status text
        // and the item title alone.
        if (info != null && info != StreamInfo.empty()) {
            String NL = System.getProperty("line.separator");
            // Any nonzero status reads as online; for example, 12 current and 9 unique listeners
            // give "Current Listeners: 12 (9 unique)".
            podcast.trackInfoShoutcast = (info.getStatus() != 0 ? "Status: online" : "Status: offline")
                    + NL + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)"
                    + NL + "Peak Listeners: " + info.getPeakListeners()
                    + NL + "Max Listeners: " + info.getMaxListeners()
                    + NL + "Bitrate: " + info.getBitrate();
            // A non-empty song title goes under the item title after one blank line.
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
        podcast.gettingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
