/*
 * Turns stream details for an item into the screen's track info fields. It first removes dialog 3
 * and clears the task, and it opens dialog 2 at the end. With no details, the title is the item's
 * own. Otherwise the song title is appended, and a multi-line block of status, listener counts and
 * bitrate is built. Artist, album and year are blanked on every path.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback7 implements StreamInfoCallback
{
    final AudioItem item;
    final Podcast6539 podcast6539;
    
    StreamInfoCallback7(final Podcast6539 podcast6539, final AudioItem item) {
        this.podcast6539 = podcast6539;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast6539.removeDialog(3);
        this.podcast6539.trackInfoTask = null;
        // The check compares by identity with StreamInfo.empty(), so only that instance or null
        // counts as no data.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.podcast6539.trackInfoTitle = this.item.getTitle();
            this.podcast6539.trackInfoShoutcast = "";
        }
        else {
            final String lineSeparator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: item title Morning Show and song Intro give Morning Show, two line
                // separators, then Intro.
                this.podcast6539.trackInfoTitle = String.valueOf(this.item.getTitle()) + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else {
                this.podcast6539.trackInfoTitle = this.item.getTitle();
            }
            // The status reads online for any nonzero getStatus and offline only for 0.
            final StringBuilder shoutcast = new StringBuilder(String.valueOf((streamInfo.getStatus() != 0) ? "Status: online" : "Status: offline")).append(lineSeparator).append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamInfo.getBitrate());
            this.podcast6539.trackInfoShoutcast = shoutcast.toString();
        }
        this.podcast6539.trackInfoArtist = "";
        this.podcast6539.trackInfoAlbum = "";
        this.podcast6539.trackInfoYear = "";
        this.podcast6539.trackInfoDescription = this.item.getDescription();
        this.podcast6539.trackInfoScrollY = 0;
        this.podcast6539.showingTrackInfo = true;
        this.podcast6539.pendingTrack = null;
        this.podcast6539.showDialog(2);
    }
}
