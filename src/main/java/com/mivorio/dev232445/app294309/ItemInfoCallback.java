/*
 * Builds the podcast's track-info text from stream server info for one item, then shows dialog 2.
 * It first removes dialog 3 and clears the old info. Artist, album and year are always blank on
 * this path, and the description comes from the item.
 */
package com.mivorio.dev232445.app294309;

final class ItemInfoCallback implements StreamInfoCallback {
    final Podcast6524 podcast;
    final AudioItem item;

    ItemInfoCallback(Podcast6524 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Null or empty info falls back to the item title alone, with no status text.
        if((info == null) || (info == StreamInfo.empty())) {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        }
        else {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is added under the item title after a blank line.
            if(info.getSongTitle().length() > 0) {
                podcast.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
            }
            else {
                podcast.trackInfoTitle = item.getTitle();
            }

            // Any nonzero status reads as online. The text lists status, current and unique
            // listeners, peak, maximum and bitrate on separate lines, for example "Current
            // Listeners: 5 (3 unique)".
            boolean online = info.getStatus() != 0;
            String status = online ? "online" : "offline";
            podcast.trackInfoShoutcast = ((("Status: " + status + newLine + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)") + newLine + "Peak Listeners: " + info.getPeakListeners()) + newLine + "Max Listeners: " + info.getMaxListeners()) + newLine + "Bitrate: " + info.getBitrate();
        }

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.refreshTrackInfoLayout();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
        podcast.showDialog(2);
    }
}
