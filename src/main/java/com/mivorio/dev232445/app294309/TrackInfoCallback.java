/*
 * Handles one metadata result for a chosen item. It clears the running task and the pending item,
 * then sets every track info field, including when trackInfo is null, so no value from an earlier
 * item survives into dialog 2.
 */
package com.mivorio.dev232445.app294309;

/**
 * Fills the Podcast6525 track info fields from an episode's metadata, closes dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoCallback implements MetadataListener {

    final Podcast6525 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast6525 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // The title comes from the item; missing metadata leaves artist, album and year blank.
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = trackInfo != null ? trackInfo.getArtist() : "";
        podcast.trackInfoAlbum = trackInfo != null ? trackInfo.getAlbum() : "";
        podcast.trackInfoYear = trackInfo != null ? trackInfo.getYear() : "";
        // Blanked on every result so that a value left from an earlier lookup cannot remain.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        // Each new result shows the dialog scrolled back to the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);
    }
}
