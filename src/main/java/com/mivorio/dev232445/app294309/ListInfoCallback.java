/*
 * Metadata callback that finishes a track-info request for one item. It closes dialog 3, clears
 * the task, fills the info fields and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class ListInfoCallback implements MetadataListener {
    final AudioItem item;
    final Podcast6537 podcast;

    ListInfoCallback(Podcast6537 podcast6537, AudioItem audioItem) {
        this.podcast = podcast6537;
        this.item = audioItem;
    }

    public final void onMetadataLoaded(TrackInfo details) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        // Title and description always come from the item itself, never from the loaded metadata.
        this.podcast.trackInfoTitle = this.item.getTitle();
        if (details != null) {
            this.podcast.trackInfoArtist = details.getArtist();
            this.podcast.trackInfoAlbum = details.getAlbum();
            this.podcast.trackInfoYear = details.getYear();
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
