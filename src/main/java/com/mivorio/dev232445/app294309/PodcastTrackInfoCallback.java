/*
 * Receives loaded metadata for one item and shows it in dialog 2 on the Podcast6530 screen. Dialog
 * 3 is removed and the task dropped. The title and description come from the item, and artist,
 * album and year come from the metadata. The scroll resets to the top and showingTrackInfo is set.
 */
package com.mivorio.dev232445.app294309;

final class PodcastTrackInfoCallback implements MetadataListener {
    final AudioItem item;
    final Podcast6530 podcast;

    PodcastTrackInfoCallback(Podcast6530 podcast6530, AudioItem audioItem) {
        this.podcast = podcast6530;
        this.item = audioItem;
    }

    @Override
    public void onMetadataLoaded(TrackInfo trackDetails) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves artist, album and year as empty strings, and the shoutcast text is
        // empty either way.
        if (trackDetails != null) {
            this.podcast.trackInfoArtist = trackDetails.getArtist();
            this.podcast.trackInfoAlbum = trackDetails.getAlbum();
            this.podcast.trackInfoYear = trackDetails.getYear();
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
