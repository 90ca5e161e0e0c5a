/*
 * Metadata callback that fills Podcast6528's track-info fields for one item and then shows dialog
 * 2. Title and description come from the item; artist, album and year come from the loaded
 * metadata, or become empty strings when it is null.
 */
package com.mivorio.dev232445.app294309;

final class PodcastPlaylistCallback implements MetadataListener {
    final Podcast6528 podcast;
    final AudioItem item;

    PodcastPlaylistCallback(Podcast6528 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override public void onMetadataLoaded(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // trackInfoShoutcast is blanked on every call, so stream statistics from an earlier query
        // do not carry over.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoTitle = item.getTitle();
        if (info != null) {
            podcast.trackInfoArtist = info.getArtist();
            podcast.trackInfoAlbum = info.getAlbum();
            podcast.trackInfoYear = info.getYear();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoDescription = item.getDescription();
        // Scroll is reset to the top; PodcastScrollTask applies trackInfoScrollY to the view.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.gettingTrackInfoItem = null;
        podcast.showDialog(2);
    }
}
