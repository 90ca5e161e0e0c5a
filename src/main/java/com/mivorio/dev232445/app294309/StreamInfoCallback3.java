/*
 * Fills the podcast screen's track info fields from a stream status result and opens dialog 2,
 * after removing dialog 3 and dropping the track task. Artist, album and year are always blanked,
 * and the description comes from the item.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback3
        implements StreamInfoCallback {
    final Podcast6527 podcast;
    final AudioItem item;

    StreamInfoCallback3(Podcast6527 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.trackTask = null;
        // StreamInfo.empty() is handled like null: only the title is used and the stream block
        // stays empty.
        if ((info != null) && (info != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: title "Show" and song "Song" give "Show", two line separators, then
                // "Song".
                this.podcast.trackInfoTitle = (this.item.getTitle() + separator + separator + info.getSongTitle());
            } else {
                this.podcast.trackInfoTitle = this.item.getTitle();
            }
            // A non-zero status reads as online. Each of the other lines gives one labelled value:
            // current listeners with unique ones in parentheses, peak listeners, max listeners and
            // bitrate.
            this.podcast.trackInfoShoutcast
                    = ((info.getStatus() != 0 ? "Status: online" : "Status: offline") + separator + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)" + separator + "Peak Listeners: " + info.getPeakListeners() + separator + "Max Listeners: " + info.getMaxListeners() + separator + "Bitrate: " + info.getBitrate());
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
        // The pending item is cleared only after every field is set, just before the dialog opens.
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
