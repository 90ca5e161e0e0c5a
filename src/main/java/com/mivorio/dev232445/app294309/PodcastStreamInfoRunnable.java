/*
 * Fallback when no stream info is loaded: removes dialog 3, fills title and description from the
 * item, empties the other fields, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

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
        this.podcast.trackInfoTask = null;
        // Here the pending item is cleared before the fields are set, not after the scroll reset.
        this.podcast.pendingTrackItem = null;
        this.podcast.trackInfoTitle = this.item.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
