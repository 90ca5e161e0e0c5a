package com.mivorio.dev232445.app294309;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track-info
 * field.
 */
final class PodcastStreamInfoRunnable
implements Runnable {
    final Podcast6532 podcast;
    final AudioItem item;

    PodcastStreamInfoRunnable(Podcast6532 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast6532.access$4200(this.podcast);
        // Here access$4900 runs before the fields are set, not after access$4600.
        Podcast6532.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        Podcast6532.access$4600(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
