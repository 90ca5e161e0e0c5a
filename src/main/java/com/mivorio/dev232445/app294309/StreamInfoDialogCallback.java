/*
 * Builds the podcast's track-info fields from stream info, then removes dialog 3 and shows dialog
 * 2. The title is the item title, with the song title added after a blank line when the stream
 * reports one. A text block with online status, listener counts and bitrate goes into
 * trackInfoShoutcast. Artist, album and year are set to empty strings, the description comes from
 * the item, and the scroll position resets to 0.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoDialogCallback implements StreamInfoCallback {

    final Podcast6521 podcast;
    final AudioItem item;

    StreamInfoDialogCallback(Podcast6521 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;

        // A null result, or the very StreamInfo.empty() instance (compared by reference), falls
        // back to the plain title and empty stream text.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // For title "Morning Show" and song "Track A", the result is "Morning Show", two line
            // separators, then "Track A", so the song appears after a blank line.
            if (streamInfo.getSongTitle().length() > 0) {
                podcast.trackInfoTitle =
                        item.getTitle() +
                        newline +
                        newline +
                        streamInfo.getSongTitle();
            } else {
                podcast.trackInfoTitle = item.getTitle();
            }

            StringBuilder sb = new StringBuilder();
            int status = streamInfo.getStatus();
            // Status 0 reads as offline and any other value reads as online; the next line reads,
            // for example, "Current Listeners: 12 (9 unique)".
            sb.append(status == 0 ? "Status: offline" : "Status: online");
            sb.append(newline);
            sb.append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)");
            sb.append(newline);
            sb.append("Peak Listeners: ").append(streamInfo.getPeakListeners());
            sb.append(newline);
            sb.append("Max Listeners: ").append(streamInfo.getMaxListeners());
            sb.append(newline);
            sb.append("Bitrate: ").append(streamInfo.getBitrate());

            podcast.trackInfoShoutcast = sb.toString();
        }

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        // showDialog comes last, after every field is set, and trackInfoItem ends null.
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
