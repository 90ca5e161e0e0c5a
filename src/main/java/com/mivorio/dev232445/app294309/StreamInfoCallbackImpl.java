package com.mivorio.dev232445.app294309;

/**
 * Fills the track-info dialog from stream server statistics and shows it.
 */
final class StreamInfoCallbackImpl implements StreamInfoCallback {

    final Podcast6533 podcast;
    final AudioItem item;

    StreamInfoCallbackImpl(Podcast6533 podcast_component, AudioItem audio_item) {
        podcast = podcast_component;
        item = audio_item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Dialog 3 is removed and task state cleared whether or not info arrived.
        podcast.removeDialog(3);
        Podcast6533.clearTaskState(podcast);
        // Null and the empty StreamInfo are both treated as no data: the item title only, with
        // empty stats.
        if ((info != null) && (info != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The stream title follows the item title after a blank line, e.g. "Show" + sep +
                // sep + "Song".
                podcast.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                podcast.trackInfoTitle = item.getTitle();
            }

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

            podcast.trackInfoStats = text;
        } else {
            podcast.trackInfoTitle = item.getTitle();
            podcast.trackInfoStats = "";
        }
        // Stream info carries no artist, album or genre, so these are always blanked.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoGenre = "";
        podcast.trackInfoDescription = item.getDescription();
        Podcast6533.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        Podcast6533.resetTrackInfo(podcast);
        podcast.showDialog(2);
    }

}
