/*
 * Runnable that shows track info for one item without extra metadata. It removes dialog 3, clears
 * the pending task and item, fills title and description from the item, blanks artist, album, year
 * and trackInfoShoutcast, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev232445.app294309;

final class PodcastShowInfoTask implements Runnable {
    final Podcast6528 podcast;
    final AudioItem item;

    PodcastShowInfoTask(Podcast6528 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override public void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.gettingTrackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
