/*
 * Turns the stream-info result for one AudioItem into the fields the track info dialog shows. It
 * clears the pending task, sets the title and status text from the info or from the item alone,
 * blanks the tag fields and resets the scroll before showing the dialog.
 */
package com.mivorio.dev232445.app294309;

/**
 * Fills the Podcast6525 track info fields from a live stream's status, closes dialog 3 and shows
 * dialog 2.
 */
final class RemoteInfoCallback implements StreamInfoCallback {

    final Podcast6525 podcast;
    final AudioItem item;

    RemoteInfoCallback(Podcast6525 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // Without info, only the item's title is shown and the status text stays empty.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        } else {
            String sep = System.getProperty("line.separator");
            // The song title follows a blank line after the stream's title.
            podcast.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.getTitle() + sep + sep + streamInfo.getSongTitle() : item.getTitle();
            // A nonzero status reads as online, and each stat goes on its own line. For example,
            // 12 listeners with 9 unique give "Current Listeners: 12 (9 unique)".
            podcast.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? "Status: online" : "Status: offline")
                    + sep + "Current Listeners: " + streamInfo.getCurrentListeners()
                    + " (" + streamInfo.getUniqueListeners() + " unique)"
                    + sep + "Peak Listeners: " + streamInfo.getPeakListeners()
                    + sep + "Max Listeners: " + streamInfo.getMaxListeners()
                    + sep + "Bitrate: " + streamInfo.getBitrate();
        }
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.getDescription();
        // A zero offset makes ScrollToEndRunnable open the dialog at its top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
