/*
 * Turns stream details for an item into the Podcast6540 screen's track info fields. It first
 * removes dialog 3 and clears the task, and it opens dialog 2 at the end. With no details, the
 * title is the item's own. Otherwise the song title is appended, and a multi-line block of status,
 * listener counts and bitrate is built. Unlike StreamInfoCallback7, it clears trackInfoItem and
 * leaves any pending track untouched.
 */
package com.mivorio.dev232445.app294309;

final class ListenerStreamInfoCallback implements StreamInfoCallback
{
    final AudioItem item;
    final Podcast6540 podcast6540;
    
    ListenerStreamInfoCallback(final Podcast6540 podcast6540, final AudioItem item) {
        this.podcast6540 = podcast6540;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast6540.removeDialog(3);
        this.podcast6540.trackInfoTask = null;
        // Only null or the very instance returned by StreamInfo.empty() take the no-data branch;
        // other empty-looking objects are formatted.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.podcast6540.trackInfoTitle = this.item.getTitle();
            this.podcast6540.trackInfoShoutcast = "";
        }
        else {
            final String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone instead of adding two blank line
            // separators.
            if (streamInfo.getSongTitle().length() > 0) {
                this.podcast6540.trackInfoTitle = String.valueOf(this.item.getTitle()) + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else {
                this.podcast6540.trackInfoTitle = this.item.getTitle();
            }
            // Example: status 1, 5 current, 4 unique, 9 peak, 50 max, bitrate 128 give lines
            // reading online, 5 (4 unique), 9, 50 and 128.
            final StringBuilder shoutcast = new StringBuilder(String.valueOf((streamInfo.getStatus() != 0) ? "Status: online" : "Status: offline")).append(lineSeparator).append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamInfo.getBitrate());
            this.podcast6540.trackInfoShoutcast = shoutcast.toString();
        }
        this.podcast6540.trackInfoArtist = "";
        this.podcast6540.trackInfoAlbum = "";
        this.podcast6540.trackInfoYear = "";
        this.podcast6540.trackInfoDescription = this.item.getDescription();
        this.podcast6540.trackInfoScrollY = 0;
        this.podcast6540.showingTrackInfo = true;
        this.podcast6540.trackInfoItem = null;
        this.podcast6540.showDialog(2);
    }
}
