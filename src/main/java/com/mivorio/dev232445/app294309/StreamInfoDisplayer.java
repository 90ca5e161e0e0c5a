/*
 * Callback that fills the activity's track info fields from fetched stream statistics and shows
 * dialog 2, after removing dialog 3 and clearing the info task. Without usable info it falls back
 * to the item title and an empty statistics block.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoDisplayer implements StreamInfoCallback {
    final Podcast6526 activity;
    final AudioItem item;

    StreamInfoDisplayer(Podcast6526 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        // Null, or an object identical to StreamInfo.empty(), takes the fallback branch.
        if(streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When a song title is present, it follows the item title after two line separators,
            // leaving a blank line between them.
            if(streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            String status = null;
            // Any non-zero status reads as online.
            if(streamInfo.getStatus() != 0)
                status = "Status: online";
            else
                status = "Status: offline";
            // The statistics block gets lines such as "Status: online", "Current Listeners: 12 (9
            // unique)", then peak listeners, max listeners and bitrate, joined with the system
            // line separator.
            StringBuilder info = new StringBuilder((new StringBuilder(status)).append(lineSeparator).append("Current Listeners: ").append(streamInfo.getCurrentListeners()).append(" (").append(streamInfo.getUniqueListeners()).append(" unique)").toString());
            info.append(lineSeparator).append("Peak Listeners: ").append(streamInfo.getPeakListeners()).append(lineSeparator).append("Max Listeners: ").append(streamInfo.getMaxListeners()).append(lineSeparator).append("Bitrate: ").append(streamInfo.getBitrate());
            activity.trackInfoShoutcast = info.toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
