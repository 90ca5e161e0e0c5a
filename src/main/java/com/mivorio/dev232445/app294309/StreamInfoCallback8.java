/*
 * Fills the stream screen's track info fields from a stream info result and then shows dialog 2. A
 * usable result adds its song title under the item title and builds a listener and status summary.
 * A null or empty result keeps only the item title and an empty summary. Artist, album and year
 * are always cleared, and the item's description is used either way.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallback8 implements StreamInfoCallback {
    private final Podcast6541 podcast;
    private final AudioItem item;
    
    StreamInfoCallback8(Podcast6541 _podcast, AudioItem _item)
    {
        podcast = _podcast;
        item = _item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo result) 
    {
        // Remove the progress dialog and the task reference, it is complete
        podcast.removeDialog(3);
        // Clearing trackInfoTask first leaves CancelTaskListener6 with nothing to cancel for a
        // finished lookup.
        podcast.trackInfoTask = null;
        
        String newline = System.getProperty("line.separator");
        
        // Configure with result if it holds stream info
        if (result != null && result != StreamInfo.empty()) {
            if (result.getSongTitle().length() > 0) {
                // Two separators leave a blank line between the item title and the song title, and
                // an empty song title falls back to the item title alone.
                podcast.trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
            }
            else {
                podcast.trackInfoTitle = item.getTitle();
            }
            StringBuilder builder = new StringBuilder();
            // Any nonzero status reads as online.
            builder.append(result.getStatus() != 0 ? "Status: online" : "Status: offline").append(newline);
            // For example, 12 current and 9 unique listeners give "Current Listeners: 12 (9
            // unique)".
            builder.append("Current Listeners: ").append(result.getCurrentListeners()).append(" (").append(result.getUniqueListeners()).append(" unique)").append(newline);
            builder.append("Peak Listeners: ").append(result.getPeakListeners()).append(newline);
            builder.append("Max Listeners: ").append(result.getMaxListeners()).append(newline);
            builder.append("Bitrate: ").append(result.getBitrate());
            podcast.trackInfoShoutcast = builder.toString();
        }
        else {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        }
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
