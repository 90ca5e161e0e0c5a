/*
 * Receives stream status for one playlist item and shows it in dialog 2 after removing dialog 3
 * and clearing the pending task. A non-empty result adds the song title under the item title and
 * builds a multi-line status text. A null or empty result keeps the plain item title and empty
 * status text. Artist, album and year are always blanked on this path.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback4 implements StreamInfoCallback
{
    final Podcast6535 podcast;
    final AudioItem item;
    
    StreamInfoCallback4(final Podcast6535 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.removeDialog(3);
        Podcast6535.clearTrackInfoTask(this.podcast);
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as
        // empty.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            String trackInfoTitle;
            // For example, item "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else {
                trackInfoTitle = this.item.getTitle();
            }
            this.podcast.trackInfoTitle = trackInfoTitle;
            String trackInfoShoutcast;
            // Any non-zero status is shown as online.
            if (streamInfo.getStatus() != 0) {
                trackInfoShoutcast = "Status: online";
            }
            else {
                trackInfoShoutcast = "Status: offline";
            }
            // The lines are joined with the system line separator: status, current listeners with
            // the unique count in parentheses, peak, max, then bitrate.
            this.podcast.trackInfoShoutcast = trackInfoShoutcast + lineSeparator + "Current Listeners: " + streamInfo.getCurrentListeners() + " (" + streamInfo.getUniqueListeners() + " unique)" + lineSeparator + "Peak Listeners: " + streamInfo.getPeakListeners() + lineSeparator + "Max Listeners: " + streamInfo.getMaxListeners() + lineSeparator + "Bitrate: " + streamInfo.getBitrate();
        }
        else {
            this.podcast.trackInfoTitle = this.item.getTitle();
            this.podcast.trackInfoShoutcast = "";
        }
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        Podcast6535.resetTrackInfoScrollY(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast6535.clearTrackInfoItem(this.podcast);
        this.podcast.showDialog(2);
    }
}
