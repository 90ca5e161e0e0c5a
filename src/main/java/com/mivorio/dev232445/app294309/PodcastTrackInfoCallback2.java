/*
 * Fills the track info fields when metadata for one item arrives and shows dialog 2 after removing
 * dialog 3. Artist, album and year come from trackInfo, or are empty strings when it is null. The
 * stream text is always empty.
 */
package com.mivorio.dev232445.app294309;

final class PodcastTrackInfoCallback2
implements MetadataListener {
    final Podcast6532 podcast;
    final AudioItem item;

    PodcastTrackInfoCallback2(Podcast6532 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTask = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.getArtist();
            this.podcast.trackInfoAlbum = trackInfo.getAlbum();
            this.podcast.trackInfoYear = trackInfo.getYear();
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrackItem = null;
        this.podcast.showDialog(2);
    }
}
