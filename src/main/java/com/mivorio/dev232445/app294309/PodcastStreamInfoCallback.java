/*
 * Shows stream details for one item in dialog 2 once they arrive, after removing dialog 3 and
 * dropping the task. Title and description come from the item. With usable stream info, the title
 * gains the song title and a multi-line listener and bitrate summary is built. Artist, album and
 * year are always empty.
 */
package com.mivorio.dev232445.app294309;

final class PodcastStreamInfoCallback implements StreamInfoCallback {
    final AudioItem item;
    final Podcast6531 podcast;

    PodcastStreamInfoCallback(Podcast6531 podcast6531, AudioItem audioItem) {
        this.podcast = podcast6531;
        this.item = audioItem;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // Null and the empty instance are handled alike: plain item title and no summary.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.podcast.trackInfoTitle = this.item.getTitle();
            this.podcast.trackInfoShoutcast = "";
        } else {
            String property = System.getProperty("line.separator");
            // Two line separators put the song title under the item title with a blank line
            // between them; an empty song title leaves the plain item title.
            if (streamInfo.getSongTitle().length() > 0) {
                this.podcast.trackInfoTitle = this.item.getTitle() + property + property + streamInfo.getSongTitle();
            } else {
                this.podcast.trackInfoTitle = this.item.getTitle();
            }
            // Any non-zero status counts as online.
            Object obj = streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline";
            this.podcast.trackInfoShoutcast = obj + property + "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" + property + "Peak Listeners: " + streamInfo.getPeakListeners() + property + "Max Listeners: " + streamInfo.getMaxListeners() + property + "Bitrate: " + streamInfo.getBitrate();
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
