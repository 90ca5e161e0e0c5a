/*
 * Turns stream information for an item into the track-info dialog. It removes dialog 3, clears the
 * task, builds the title and a multi-line stream summary, blanks the tag fields and shows dialog
 * 2. Null or empty info gives only the item's title and an empty summary.
 */
package com.mivorio.dev232445.app294309;

final class StreamInfoCallbackImpl implements StreamInfoCallback {

    final Podcast6533 podcast;
    final AudioItem item;

    StreamInfoCallbackImpl(Podcast6533 podcast_component, AudioItem audio_item) {
        podcast = podcast_component;
        item = audio_item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        if ((info != null) && (info != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            // A song title is appended after a blank line; for example, item "Show" and song
            // "Tune" give "Show", an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                podcast.trackTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                podcast.trackTitle = item.getTitle();
            }

            // Lines are joined with the system line separator; for example, status 1, 5 current, 3
            // unique, 9 peak, 50 max and bitrate 128 read "Status: online", "Current Listeners: 5
            // (3 unique)", "Peak Listeners: 9", "Max Listeners: 50", "Bitrate: 128".
            String text = "Status: ";
            // Any nonzero status counts as online.
            if (info.getStatus() != 0) {
                text += "online";
            } else {
                text += "offline";
            }
            text += separator;
            text += "Current Listeners: ";
            text += info.getCurrentListeners();
            text += " (";
            text += info.getUniqueListeners();
            text += " unique)";
            text += separator;
            text += "Peak Listeners: ";
            text += info.getPeakListeners();
            text += separator;
            text += "Max Listeners: ";
            text += info.getMaxListeners();
            text += separator;
            text += "Bitrate: ";
            text += info.getBitrate();

            podcast.trackShoutcast = text;
        } else {
            podcast.trackTitle = item.getTitle();
            podcast.trackShoutcast = "";
        }
        // Stream info carries no artist, album or year, so these are always blanked.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingItem = null;
        podcast.showDialog(2);
    }

}
